/*
 * How context and config are cast depends on kind. Kind 0 reads config as a CrashReport, and kind
 * 1 reads context as MainActivity and config as CrashReport. Any other kind reads context as a set
 * of known lines and config as a String predicate.
 */
package app.diagnostics

import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.game.CrashReport
import com.telbeno.mbwarband.game.outOfMemoryMarkers
import com.telbeno.mbwarband.m1p.R

// Line checks used while reading logcat, selected by kind.
class LogLineMatcher(
    val context: Any?,
    val config: Any?,
    val kind: Int,
) : (String) -> Any? {
    /**
     * Builds the kind 1 out-of-memory check.
     */
    constructor(report: CrashReport, activity: MainActivity) : this(activity, report, 1)

    override operator fun invoke(line: String): Any? = when (kind) {
        0 -> {
                val firstToken = MainActivity.pidOf(line)
                val pid = (config as CrashReport).pid
                // With pid 123, a line matches if pidOf gives "123" or the line contains "pid:
                // 123," or "pid 123 ".
                firstToken == pid.toString() ||
                    line.contains("pid: $pid,") ||
                    line.contains("pid $pid ")
            }
        1 -> {
                val report = config as CrashReport
                // Checked only while the report is not yet marked out of memory; gives the
                // out-of-memory message or null.
                if (!report.outOfMemory && line.substringBefore("Error reporting crash")
                    .lowercase()
                    .let { error ->
                        outOfMemoryMarkers.any { error.contains(it) }
                    }
                ) {
                    (context as MainActivity).getString(R.string.game_out_of_memory)
                } else {
                    null
                }
            }
        else -> {
                val knownLines = context as Set<String>
                val lower = line.lowercase()
                // True for an exact known line or a predicate match. Also true for crash_dump,
                // tombstone or fatal in any case, or for a line that starts with # after leading
                // spaces.
                line in knownLines ||
                    (config as (String) -> Boolean)(line) ||
                    lower.contains("crash_dump") ||
                    lower.contains("tombstone") ||
                    lower.contains("fatal") ||
                    line.trimStart().startsWith("#")
            }
        }
}
