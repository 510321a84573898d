/*
 * Serves the texture-cache work in one of two roles chosen at construction. In mode 1 it holds the
 * notification manager and posts the ongoing progress notice and the final ready notice. In any
 * other mode it holds a list of storage roots and findModuleRoot picks the game folder from them.
 * Each lateinit field exists in only one mode, so the notification methods need a mode-1 helper.
 * Likewise, findModuleRoot reaches candidateRoots only when no storage tree is selected, which
 * needs the other mode.
 */
package com.telbeno.mbwarband.game

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import app.diagnostics.NotificationHelper
import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.m1p.R
import java.io.File

// Support pieces for the texture-cache builder. Mode 1 posts the progress and
// completion notifications; any other mode searches the storage roots for the
// game folder.
internal class TextureCacheHelper(context: Context, mode: Int) {

    /**
     * Assigned exactly once in each init branch, so it can stay a val.
     */
    private val context: Context

    // Set only in notification mode.
    lateinit var notificationManager: NotificationManager

    // Set only in storage-search mode: candidate roots, de-duplicated by absolute path.
    private lateinit var candidateRoots: List<File>

    init {
        when (mode) {
            1 -> {
                // The application context is kept so the helper does not hold on to the caller's
                // activity.
                this.context = context.applicationContext
                notificationManager = context.getSystemService(NotificationManager::class.java)
            }
            else -> {
                this.context = context
                // The roots are probed in this order by findModuleRoot. Collapsing equal absolute
                // paths stops the same directory from being checked twice.
                candidateRoots = buildList {
                    add(File("/mnb"))
                    val ext = Environment.getExternalStorageDirectory()
                    add(File(ext, "mnb"))
                    add(File("/Android/data/" + context.packageName))
                    add(File(ext, "Android/data/" + context.packageName))
                }.distinctBy { it.absolutePath }
            }
        }
    }

    val notificationBuilder: Notification.Builder
        get() {
            // Each access builds a fresh builder, so settings made for one notification never
            // carry over to the next. From API 26 a channel is required, and it is registered on
            // every access.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationHelper.createChannel(context.getString(R.string.texture_cache_channel))
                notificationManager.createNotificationChannel(channel)
                NotificationHelper.createBuilder(context)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(context).setPriority(Notification.PRIORITY_LOW)
            }
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new one. FLAG_IMMUTABLE is required for PendingIntents on recent Android
            // versions.
            val openIntent = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            return builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(openIntent)
        }

    /** Done / nothing-to-do / cancelled alert. Must never throw. */
    fun showReadyNotification(failedCount: Int, cancelled: Boolean) {
        val manager = notificationManager
        // The progress notice posted under 32380 is removed first, so it never sits beside the
        // ready notice.
        manager.cancel(32380)
        // Cancelled: only the progress notification is cleared.
        if (cancelled) return
        val timeoutMs = if (failedCount > 0) 60_000L else 10_000L
        val builder = notificationBuilder
            .setContentTitle(context.getString(R.string.texture_cache_ready))
        if (failedCount > 0) builder.setContentText(context.getString(R.string.texture_cache_failed, failedCount))
        // setTimeoutAfter is API 26+; below that the completion notice is cancelled
        // via a delayed handler instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.applyTimeout(builder, timeoutMs)
        // The progress bar is cleared and the notice becomes dismissable and is removed when
        // tapped.
        builder.setOngoing(false).setProgress(0, 0, false).setAutoCancel(true)
        try {
            manager.notify(32381, builder.build())
        } catch (t: Throwable) { }
        // Example: with 3 failures on API 25, the ready notice is cancelled from the main looper
        // after 60 seconds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Handler(Looper.getMainLooper()).postDelayed({
                notificationManager.cancel(32381)
            }, timeoutMs)
        }
    }

    fun showProgressNotification(done: Int, total: Int) {
        val builder = notificationBuilder
            .setContentTitle(context.getString(R.string.texture_cache_building))
            .setContentText(if (total == 0) context.getString(R.string.texture_cache_listing) else "$done / $total")
            .setProgress(total, done, total == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        try {
            notificationManager.notify(32380, builder.build())
        } catch (t: Throwable) {
            // A notification failure never blocks the work it's reporting on.
        }
    }

    // Resolves the game storage root. With a selected storage tree its folder is used
    // if it is a directory; otherwise the candidate roots are searched, preferring one
    // with patch/Modules, then one with main/ or patch/, then any existing directory.
    fun findModuleRoot(): File? {
        // A selected storage tree takes precedence. If its folder can't be resolved or isn't a
        // directory, null is returned without trying the candidate roots.
        if (GameStorage.selectedTree(context) != null) {
            val folder = runCatching { GameStorage.resolveGameFolder(context).canonicalFile }.getOrNull()
            return folder?.takeIf { GameStorage.isDirectoryAt(it) }
        }
        // Canonicalisation resolves links and relative parts, and roots that fail to resolve are
        // dropped. If one root has only main/ and another has patch/Modules, the latter wins.
        val roots = candidateRoots.mapNotNull { runCatching { it.canonicalFile }.getOrNull() }
        return roots.firstOrNull { File(it, "patch/Modules").isDirectory }
            ?: roots.firstOrNull { File(it, "main").isDirectory || File(it, "patch").isDirectory }
            ?: roots.firstOrNull { it.isDirectory }
    }
}
