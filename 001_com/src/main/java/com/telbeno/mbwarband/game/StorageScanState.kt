package com.telbeno.mbwarband.game

import java.io.File

/** A storage folder whose use is measured. */
fun interface StorageLocation {
    fun directory(): File
}

/** A scan of a storage folder: its error, whether it runs, what it found and the bytes it holds. */
data class StorageScanState(val error: String?, val running: Boolean, val entries: List<File>, val bytes: Long)

object StorageUsage {
    fun bytesUsed(directory: File): Long = directory.computeDirectorySize()
}
