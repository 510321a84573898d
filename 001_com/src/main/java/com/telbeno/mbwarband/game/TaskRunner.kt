/*
 * Runs one of five jobs on the calling thread, picked by kind, with target cast to the type that
 * job needs: an LLM translation pass, launching the multiplayer restart activity, collecting
 * native-crash tombstones, running another Runnable at background priority, or cancelling a
 * notification. For the translation, the translator's batches, glossary, usage and stop flag are
 * the shared state. Progress is published after setup, after every chunk and a last time in
 * finally with running set to false.
 */
package com.telbeno.mbwarband.game

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import app.diagnostics.LogLineFilter
import java.io.File
import kotlin.jvm.internal.Ref

class TaskRunner(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val translator = target as LlmTranslator
                val storeProgress = LogLineFilter(3)
                val running = Ref.ObjectRef<String?>()
                try {
                    // Record the translations each batch already has before resuming.
                    translator.batches.forEach { grouped ->
                        grouped.entries.forEach { part ->
                            grouped.options[part.key]?.let { translator.glossary.putTranslation(part, it) }
                        }
                    }
                    translator.usage = translator.usage.withModel(translator.config.model, reply = false)
                    LlmTranslator.publishProgress(storeProgress, translator, running, true)
                    translator.batches.forEach { grouped ->
                        val orphans = grouped.entries.filter { it.key !in grouped.options }.groupBy { it.label }
                        orphans.forEach { (originalFilePath, selected) ->
                            running.element = originalFilePath
                            // Each file's work is split into requests of at most batchSize
                            // entries; e.g. 25 entries with batchSize 10 give requests of 10, 10
                            // and 5.
                            selected.chunked(translator.batchSize).forEach { selectedParts ->
                                if (translator.stopRequested.get()) return
                                translator.translate(grouped, selectedParts)
                                LlmTranslator.publishProgress(storeProgress, translator, running, true)
                            }
                        }
                    }
                } catch (error: Exception) {
                    // When a stop was requested, the exception is not stored in usage as an error.
                    if (!translator.stopRequested.get()) {
                        translator.usage = translator.usage.copy(error = error.message ?: error.javaClass.simpleName)
                    }
                } finally {
                    translator.saveUsage()
                    running.element = null
                    LlmTranslator.publishProgress(storeProgress, translator, running, false)
                }
            }

            1 -> {
                val manager = target as ModDevice
                val context = manager.appContext
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context such as the application context; the current process id travels as an
                // extra.
                context.startActivity(Intent(
                    manager.appContext,
                    MultiplayerRestartActivity::class.java,
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("multiplayer_game_pid", android.os.Process.myPid()))
            }

            2 -> {
                val context = target as Context
                // Holding tombstoneLock keeps two collections from running at once.
                synchronized(tombstoneLock) {
                    // getHistoricalProcessExitReasons exists from API 30, and a null package, pid
                    // 0 and max 0 ask for every recorded exit of this app. runCatching drops any
                    // failure, including one from the pruning below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) runCatching {
                        context.getSystemService(ActivityManager::class.java)!!
                            .getHistoricalProcessExitReasons(null, 0, 0)
                            .filter { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
                            .forEach { getTombstoneFile(context, it) }
                        // Keep only the five first tombstones in sort order.
                        File(context.cacheDir, "tombstones").also(File::mkdirs)
                            .listFiles(PbFileFilter()).orEmpty()
                            .sortedWith(compareByDescending<File> { it.name }.thenByDescending { it.lastModified() })
                            .drop(5)
                            .forEach(File::delete)
                    }
                    Unit
                }
            }

            3 -> {
                // The thread's priority is lowered before the wrapped Runnable runs on this same
                // thread, and it is not restored afterwards.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                (target as Runnable).run()
            }

            else -> {
                val cache = target as TextureCacheHelper
                // Failures are ignored.
                runCatching { cache.notificationManager.cancel(32381) }
            }
        }
    }
}
