/*
 * Runs one library job against a shared ModuleManager. Mode 2 sends a ping for each address to the
 * manager's pool and stores each result under manager.lock, notifying after each. Any other mode
 * downloads the descriptor into a fresh staging folder, checks its SHA-256, installs it by kind,
 * then clears the staging folder and activeTask in finally and sends "installed", "cancelled" or
 * "failed". A download runs only if activeTask is set before run.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.io.IOException

class DownloadCancelledException : IOException("cancelled")

/**
 * Mode 1 downloads the item given as payload and installs it by kind; mode 2 pings the server
 * addresses given as payload.
 */
class LibraryJob(val manager: ModuleManager, val payload: Any, val mode: Int) : Runnable {
    override fun run() {
        if (mode == 2) {
            @Suppress("UNCHECKED_CAST")
            val probes = (payload as List<String>).map { manager.pingPool.submit(PingTask(it, manager)) }
            for (probe in probes) {
                val (url, ms) = probe.get()
                synchronized(manager.lock) { manager.pingResults[url] = ms }
                manager.notifyChanged()
            }
            return
        }
        val item = payload as ModuleDescriptor
        // With no active task, the job ends without sending any event.
        val task = synchronized(manager.lock) { manager.activeTask } ?: return
        val event = try {
            manager.stagingDir.deleteRecursively()
            // mkdirs returns false for a folder that already exists, so the delete above must come
            // first.
            check(manager.stagingDir.mkdirs()) { "could not prepare the download" }
            val file = File(manager.stagingDir, "download")
            manager.downloadFile(task, file)
            if (task.cancelled) throw DownloadCancelledException()
            require(item.sha256 == null || ModuleManager.sha256Of(file) == item.sha256) { "the download is damaged" }
            task.installing = true
            manager.reportProgress(task)
            when (item.kind) {
                LibraryKind.LOCALIZATION -> manager.installPack(item, file, task)
                LibraryKind.RESOURCE -> manager.installResource(item, file, task)
                LibraryKind.MOD -> manager.requester.importFile(file, true)
                LibraryKind.MOBILE_PATCH -> manager.resourceStore(file)
            }
            "installed"
        } catch (error: Exception) {
            // A disconnect by cancelDownload surfaces as a read error, so the flag decides.
            if (task.cancelled) "cancelled" else {
                synchronized(manager.lock) { manager.lastError = error.message }
                "failed"
            }
        } finally {
            manager.stagingDir.deleteRecursively()
            synchronized(manager.lock) { manager.activeTask = null }
        }
        manager.sendEvent(event, item)
    }
}
