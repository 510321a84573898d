/*
 * Turns the end of an earlier game process into a stored text report that the main activity reads
 * once. recordPreviousExit reads the pid kept under running_pid in the game_crash_report
 * preferences. It gives up while that process is alive or is the current one. On Android 11 and
 * later it asks for the process's ApplicationExitInfo, adding an ANR thread summary or a parsed
 * tombstone when the exit reason calls for it. Exits judged not fatal are only logged; otherwise
 * the text and its flags are committed under the report keys, which takeCrashReport reads and then
 * deletes.
 */
package com.telbeno.mbwarband.game

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.system.OsConstants
import android.util.Log
import com.telbeno.mbwarband.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Thread names in an ANR trace that belong to the game itself.
val gameThreadPattern = Regex("\"(Thread-\\d+|TouchControls)\"")
/**
 * Captures the frame number, the pc, the library path and the rest of the line from a native frame
 * in an ANR trace.
 */
val nativeFramePattern = Regex("native: (#\\d+) pc ([0-9a-f]+)\\s+(\\S+)(.*)")
/**
 * Matches parenthesized file offsets and build ids so only the symbol is left.
 */
val frameNoisePattern = Regex("\\((offset 0x[0-9a-f]+|BuildId: [0-9a-f]+)\\)")
/**
 * Strips the daemon, prio and tid attributes from a thread header to keep the list of other
 * threads short.
 */
val threadAttributePattern = Regex("\\s+(daemon|prio=\\d+|tid=\\d+)")
/** Held while tombstone copies are made or read, so a copy is never read half written. */
val tombstoneLock = Any()
val outOfMemoryMarkers = listOf(
    "out of memory", "outofmemory", "bad_alloc",
    "cannot allocate memory", "enomem", "gl_out_of_memory", "failed to allocate", "mmap failed"
)

/** Shortens a native stack frame line to its frame number, pc, library file name and symbol. */
fun formatNativeFrame(line: String): String {
    // Java frames and lines that do not match the pattern come back unchanged.
    if (!line.startsWith("native:")) return line
    val match = nativeFramePattern.find(line) ?: return line
    val frameNumber = match.groupValues[1]
    val pc = match.groupValues[2]
    val library = match.groupValues[3]
    val rest = match.groupValues[4]
    val symbol = frameNoisePattern.replace(rest, "").trim()
    // When the path holds '!', as for a library mapped from inside an APK, only the part after the
    // last '!' is kept, and then only its file name.
    val libraryName = library.substringAfterLast('!')
    // For example, "native: #02 pc 0004a1f0  /system/lib64/libc.so (read+8) (BuildId: 9f3c)"
    // becomes "#02 pc 0004a1f0 libc.so (read+8)"; trimEnd drops the trailing space when there is
    // no symbol.
    return "$frameNumber pc $pc ${libraryName.substringAfterLast('/')} $symbol".trimEnd()
}

/**
 * Forgets the recorded game process, so a later recordPreviousExit finds no pid and reports
 * nothing; commit writes synchronously.
 */
fun clearRunningProcess(context: Context) {
    context.getPrefs("game_crash_report").edit().remove("running_pid").remove("running_started").commit()
}

private fun Context.getPrefs(name: String): SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * Matches on the ":game" process name rather than on a pid, so it needs no recorded pid; a missing
 * ActivityManager gives an empty list and false.
 */
fun isGameProcessRunning(context: Context): Boolean {
    val processes = context.getSystemService(ActivityManager::class.java)?.runningAppProcesses.orEmpty()
    return processes.any { it.processName == context.packageName + ":game" }
}

/**
 * Checks whether the recorded game process has ended and, if its end should be reported, stores a
 * report for [takeCrashReport]. Returns whether a report was stored.
 */
fun recordPreviousExit(context: Context): Boolean {
    val prefs = context.getPrefs("game_crash_report")
    val pid = prefs.getInt("running_pid", 0)
    // A pid of 0 means none was recorded, and a pid equal to this process means there is no
    // earlier game process to judge.
    if (pid == 0 || pid == android.os.Process.myPid()) return false
    val activityManager = context.getSystemService(ActivityManager::class.java)
    // A missing ActivityManager gives an empty list, so the process then counts as ended.
    val stillRunning = activityManager?.runningAppProcesses.orEmpty().any { it.pid == pid }
    if (stillRunning) return false
    // Read before the keys are removed below; 0 means no start time, and the started line is then
    // left out.
    val startedAt = prefs.getLong("running_started", 0L)
    val report = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Only the first exit record for the pid is used. Any failure of the query gives no
        // report, which is handled below like an unexplained exit.
        runCatching { SystemApiCompat.exitReasonsForPid(activityManager, pid).firstOrNull() }.getOrNull()?.let { info ->
            val usedMemoryMib = info.pss / 1024
            // pss and rss are in KiB, so integer division by 1024 gives MiB; for example, an rss
            // of 1,600,000 gives 1562.
            val residentMemoryMib = info.rss / 1024
            // rss is in KiB, so the threshold is 1.5 GiB.
            val likelyOutOfMemory = info.reason == ApplicationExitInfo.REASON_LOW_MEMORY
                || (info.reason == ApplicationExitInfo.REASON_SIGNALED
                    && info.status == OsConstants.SIGKILL
                    && info.rss >= 768 * 2048L)
            // Sets highlighted: a self exit with status 0 and any reason not listed count as not
            // fatal, and such an exit is suppressed below.
            val likelyFatalError = when (info.reason) {
                ApplicationExitInfo.REASON_EXIT_SELF -> info.status != 0
                ApplicationExitInfo.REASON_SIGNALED,
                ApplicationExitInfo.REASON_LOW_MEMORY,
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> true
                else -> false
            }
            // level carries the raw reason code, which the log line and the fatal-error flag use,
            // and bold carries the out-of-memory guess.
            DisplayText(
                highlighted = likelyFatalError,
                level = info.reason,
                bold = likelyOutOfMemory,
                text = buildString {
                    if (likelyOutOfMemory) appendLine("likely cause=out of memory")
                    append("ended=").appendLine(
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(info.timestamp))
                    )
                    append("reason=")
                    append(when (info.reason) {
                        ApplicationExitInfo.REASON_EXIT_SELF -> "exited with an error"
                        ApplicationExitInfo.REASON_SIGNALED -> "killed by a signal"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "killed for low memory"
                        ApplicationExitInfo.REASON_CRASH -> "Java crash"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
                        ApplicationExitInfo.REASON_ANR -> "not responding (ANR)"
                        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization failure"
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive resource use"
                        else -> "code ${info.reason}"
                    })
                    // A missing or blank description adds nothing; otherwise it follows the reason
                    // text in parentheses.
                    info.description?.takeUnless(CharSequence::isBlank)
                        ?.let { append(" (").append(it).append(')') }
                    appendLine()
                    append("status=").appendLine(info.status)
                    append("pss=").append(usedMemoryMib).append(" MiB")
                    append(" rss=").append(residentMemoryMib).appendLine(" MiB")
                    if (info.reason == ApplicationExitInfo.REASON_ANR) {
                        // The ANR summary is added only when it could be built, because anrReport
                        // returns null on any failure.
                        anrReport(info)?.let { append(it) }
                    }
                    if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        // The tombstone is read and parsed while holding tombstoneLock, and
                        // any failure just leaves it out of the report.
                        val tombstoneText = synchronized(tombstoneLock) {
                            runCatching {
                                // A null tombstone file also leaves the tombstone out.
                                getTombstoneFile(context, info)?.let { file ->
                                    val tombstone = ProtoMessage(file.readBytes())
                                    formatTombstone(tombstone)
                                }
                            }.getOrNull()
                        }
                        tombstoneText?.let { append(it) }
                    }
                },
            )
        }
    } else null
    // A report is suppressed only when an exit record exists and was judged not fatal. With no
    // record, before Android 11 or after a failed query, the exit is always reported.
    val suppressed = report != null && !report.highlighted
    val reported = !suppressed
    Log.i(
        "GameCrashReport",
        "previous game process $pid: exit reason ${report?.level ?: "unrecorded"}, reported=$reported"
    )
    // The running keys are removed in both cases, so the same pid is judged only once.
    val editor = prefs.edit().remove("running_pid").remove("running_started")
    if (!suppressed) {
        val details = report?.text
        val text = StringBuilder("Game process ")
        text.append(pid)
        text.append(" ended unexpectedly\n")
        if (startedAt > 0L) {
            text.append("started=")
            text.append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(startedAt)))
            text.append('\n')
        }
        // Without exit details, the reason line tells an unknown reason apart from a platform that
        // keeps no exit records.
        val reasonText = details
            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) "reason=unknown\n" else "reason=not recorded before Android 11\n"
        // report_confirmed tells whether an exit record backed the text. report_fatal_error can
        // only be true for a self exit with a nonzero status, because a report reaching this point
        // is highlighted.
        editor.putString("report", text.append(reasonText).toString())
            .putInt("report_pid", pid)
            .putBoolean("report_confirmed", report != null)
            .putBoolean("report_out_of_memory", report != null && report.bold)
            .putBoolean("report_fatal_error", report != null && report.level == ApplicationExitInfo.REASON_EXIT_SELF)
    }
    editor.commit()
    return reported
}

/**
 * Summarizes an ANR trace: the trace subject, up to 16 threads that belong to the game with up to
 * 24 of their frames each, and the names of the remaining threads.
 */
private fun anrReport(info: ApplicationExitInfo): String? = runCatching {
    // The package name is the process name up to its first colon, so "pkg:game" yields "pkg"; any
    // thread line naming it marks the thread as the game's.
    val packageName = info.processName.substringBefore(":")
    val threads = ArrayList<List<String>>()
    var subject: String? = null
    // With no trace stream, threads stays empty and subject stays null, so the function returns
    // null below.
    info.traceInputStream?.bufferedReader()?.use { reader ->
        var current = ArrayList<String>()
        // Reading stops after 20000 lines, which bounds the work on very large traces.
        for (line in reader.lineSequence().take(20000)) {
            if (subject == null && line.startsWith("Subject:")) subject = line
            // Each thread section starts with its quoted name.
            if (line.startsWith('"')) {
                // Lines before the first quoted header go into a list that is never added to
                // threads, so they are dropped.
                current = ArrayList()
                threads.add(current)
            }
            // Blank lines are skipped, so each kept thread list starts with its non-empty header
            // and first() is always safe.
            if (!line.isBlank()) current.add(line)
        }
    }
    // A thread is shown when it is main, matches gameThreadPattern, is not attached, or has a
    // later line naming the package; only the first 16 in trace order are kept.
    val shownThreads = threads.filter { thread ->
        thread.first().startsWith("\"main\"")
            || gameThreadPattern.containsMatchIn(thread.first())
            || thread.first().contains("(not attached)")
            || thread.drop(1).any { it.contains(packageName) }
    }.take(16)
    // Neither a subject nor a matching thread was found, so no ANR section is added.
    if (shownThreads.isEmpty() && subject == null) {
        null
    } else {
        buildString {
            if (subject != null) {
                append('\n')
                append(subject)
                append('\n')
            }
            append("\nThreads at the hang:\n")
            for (thread in shownThreads) {
                append(thread.first())
                append('\n')
                // Only native frames and Java "at" frames are kept, which drops lock and state
                // lines; each kept frame is trimmed and then shortened.
                val frames = thread.drop(1).filter {
                    it.trimStart().startsWith("native:") || it.trimStart().startsWith("at ")
                }
                for (frame in frames.take(24)) {
                    append("  ")
                    append(formatNativeFrame(frame.trim()))
                    append('\n')
                }
            }
            // Threads that qualified but fell beyond the first 16 also end up here, named by their
            // header without attributes.
            val otherThreads = threads.filter { it !in shownThreads }
                .map { threadAttributePattern.replace(it.first(), "") }
            if (otherThreads.isNotEmpty()) {
                append("Other threads: ")
                append(otherThreads.joinToString(", "))
                append('\n')
            }
        }
    }
}.getOrNull()

/** Returns the stored report about the previous game process, if any, and removes it. */
fun takeCrashReport(activity: MainActivity): CrashReport? {
    // Runs the exit check first, so an exit that happened since the last check is stored before
    // the report is read.
    recordPreviousExit(activity)
    val prefs = activity.getPrefs("game_crash_report")
    val text = prefs.getString("report", null) ?: return null
    val report = CrashReport(
        text,
        prefs.getInt("report_pid", 0),
        prefs.getBoolean("report_confirmed", true),
        prefs.getBoolean("report_out_of_memory", false),
        prefs.getBoolean("report_fatal_error", false)
    )
    // All the report keys are removed, so each report is returned only once.
    prefs.edit().remove("report").remove("report_pid").remove("report_confirmed")
        .remove("report_out_of_memory").remove("report_fatal_error").commit()
    return report
}
