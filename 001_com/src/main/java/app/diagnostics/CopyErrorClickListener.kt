/*
 * Builds a plain-text error report from the message and details views and puts it on the
 * clipboard, then shows a toast. The logsLoaded flag decides whether the logs view text is
 * appended. ToggleLogsClickListener sets such a flag when loading starts, so copied logs may still
 * be the loading text.
 */
package app.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.m1p.R
import kotlin.jvm.internal.Ref

// Copies the shown error, and the related logs once loaded, to the clipboard.
class CopyErrorClickListener(
    @JvmField val contentView: View,
    @JvmField val activity: MainActivity,
    @JvmField val logsLoaded: Ref.BooleanRef,
    @JvmField val logsView: TextView,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val message = contentView.findViewById<TextView>(R.id.tool_error_message).text
        val details = contentView.findViewById<TextView>(R.id.tool_error_details).text
        val builder = StringBuilder()
        builder.append(message)
        builder.append("\n\n")
        builder.append(details)
        // For message "A" and details "B", the report is "A\n\nB", followed by "\n\nRelated
        // logs:\n" and the logs text only when the flag is set.
        if (logsLoaded.element) {
            builder.append("\n\nRelated logs:\n")
            builder.append(logsView.text)
        }
        val report = builder.toString()
        activity.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.copy_crash_details), report))
        Toast.makeText(activity, R.string.crash_details_copied, Toast.LENGTH_SHORT).show()
    }
}
