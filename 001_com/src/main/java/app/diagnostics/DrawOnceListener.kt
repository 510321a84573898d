package app.diagnostics

import android.os.Bundle
import android.view.ViewTreeObserver
import com.telbeno.mbwarband.MainActivity
import kotlin.jvm.internal.Ref

/** Builds the tool once the loading view has been drawn; [done] keeps it to the first draw. */
class DrawOnceListener(
    @JvmField val done: Ref.BooleanRef,
    @JvmField val activity: MainActivity,
    @JvmField val bundle: Bundle?,
) : ViewTreeObserver.OnDrawListener {

    override fun onDraw() {
        if (done.element) return
        done.element = true
        // A listener may not be removed while the draw runs, so the rest is posted.
        activity.root.post(WebTask(activity, this, bundle, 5))
    }
}
