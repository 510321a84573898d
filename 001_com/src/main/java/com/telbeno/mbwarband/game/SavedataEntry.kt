package com.telbeno.mbwarband.game

import java.io.File

/** One savedata file found under the storage root, with its parsed metadata when available. */
data class SavedataEntry(
    val id: String,
    val moduleName: String?,
    val fileName: String,
    @JvmField val relativePath: String,
    val sizeBytes: Long,
    val modifiedAt: Long,
    val backup: Boolean,
    val parsed: SaveInfo?,
    val currentPlaceName: String?,
    val mapLocation: WarbandMapLocation?,
    val parseError: String?,
    val backupSlot: String?,
    val file: File,
) {
    companion object {
        /**
         * Returns a copy and leaves the given entry unchanged. Passing null clears backupSlot in
         * the copy.
         */
        fun withBackupPath(entry: SavedataEntry, backupPath: String?): SavedataEntry = entry.copy(backupSlot = backupPath)
    }
}
