/*
 * Toggles the related-logs view and its button label on each click. The first time the logs are
 * shown it starts a named background CrashLogLoader and sets logsLoaded, a flag
 * CopyErrorClickListener also reads. Hiding the logs and showing them again reuses the text that
 * was loaded.
 */
package app.diagnostics

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.m1p.R
import kotlin.jvm.internal.Ref

// Shows or hides the related logs; the first time they are shown, they are loaded on a thread.
class ToggleLogsClickListener(
    @JvmField val logsView: TextView,
    @JvmField val toggleButton: Button,
    @JvmField val logsLoaded: Ref.BooleanRef,
    @JvmField val activity: MainActivity,
    @JvmField val lineFilter: ((String) -> Boolean)?,
    @JvmField val stillShown: () -> Any?,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val logs = logsView
        val wasVisible = logs.visibility == View.VISIBLE
        logs.visibility = if (wasVisible) View.GONE else View.VISIBLE
        toggleButton.setText(if (wasVisible) R.string.show_related_logs else R.string.hide_related_logs)
        if (!wasVisible) {
            // The flag is set before the thread starts and is never reset here, so repeated clicks
            // cannot start a second loader.
            if (!logsLoaded.element) {
                logsLoaded.element = true
                logs.setText(R.string.loading_related_logs)
                Thread(CrashLogLoader(activity, lineFilter, stillShown, logs), "crash-related-dump").start()
            }
        }
    }
}
