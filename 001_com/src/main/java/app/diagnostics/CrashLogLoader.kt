/*
 * Reads the crash logcat buffer into an exclusion set, then reads the main and system buffers with
 * the filter and that set, and passes the joined text to WebTask kind 3 on the UI thread.
 */
package app.diagnostics

import android.widget.TextView

import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.m1p.R

class CrashLogLoader(
    val activity: MainActivity,
    val filter: ((String) -> Boolean)?,
    val callback: () -> Any?,
    val logView: TextView,
) : Runnable {
    override fun run() {
        val excludedPids = MainActivity.readLogcat(
            "crash",
            null,
            emptySet(),
        )?.lineSequence()?.toHashSet() ?: emptySet()
        val text = listOf("main", "system")
            .mapNotNull { buffer ->
                MainActivity.readLogcat(buffer, filter, excludedPids)?.let { "$buffer:\n$it" }
            }
            .ifEmpty { listOf(activity.getString(R.string.no_related_logs)) }
            .joinToString("\n\n")
        activity.runOnUiThread(WebTask(callback, logView, text, 3))
    }
}
