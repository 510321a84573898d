package actions

import android.view.View
import app.diagnostics.BackgroundTask
import app.diagnostics.LinePredicate
import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.m1p.R

/**
 * What the crash screen and the launcher ask of MainActivity, by [kind]: 1 whether the error view
 * [value] is still shown, 2 the game's own lines of the main log (its pid token in [value]), 3 a
 * launch of the game from the tool WebView [value], on the UI thread.
 */
class ActivityCallback(@JvmField val activity: MainActivity, @JvmField val value: Any?, @JvmField val kind: Int) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        1 -> !activity.isDestroyed && activity.webView == null &&
            (value as View).findViewById<View>(R.id.tool_error_message) != null
        2 -> MainActivity.readLogcat("main", LinePredicate(value as String, 1), emptySet())?.let { "\nmain:\n$it\n" }
        else -> {
            activity.runOnUiThread(BackgroundTask(activity, value, 0))
            true
        }
    }
}
