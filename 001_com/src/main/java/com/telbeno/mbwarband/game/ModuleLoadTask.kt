package com.telbeno.mbwarband.game

import android.os.Process
import java.io.File

/**
 * Background work on [file]: kind 0 loads it into [ModuleLoader] and records
 * the outcome; any other kind lists the files inside it.
 */
class ModuleLoadTask(
    private val file: File,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> {
            // Background priority lets other threads get the CPU first.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            val result = runCatching { ModuleLoader.load(file) }
            // A failure is recorded rather than thrown. The state is written under the
            // ModuleLoader lock.
            synchronized(ModuleLoader) {
                ModuleLoader.state = ModuleLoadState(result.getOrNull(), result.isFailure, 1)
            }
            Unit
        }
        else -> file.listFiles() ?: emptyArray<File>()
    }
}
