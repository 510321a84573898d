/*
 * Runs a confirmed save-slot operation as a callable and returns the refreshed listing from
 * listSaves. Mode 0 trades a backup file with the main save it belongs to; any other mode deletes
 * the save and prunes its empty parent folders. Both branches hold the SaveManager's monitor, so
 * actions on the same manager never overlap.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.util.UUID

/** Restores a save from its backup (mode 0) or removes a save, each under the store's lock. */
internal class SaveSlotAction(
    val manager: SaveManager,
    val saveId: String,
    val confirmed: Boolean,
    val mode: Int,
) : () -> Any {
    override fun invoke(): Any {
        val store = manager
        return when (mode) {
            0 -> synchronized(store) {
                // Fails with IllegalArgumentException before any file is touched.
                require(confirmed) { "Backup restore requires explicit confirmation" }
                val backup = store.findSaveById(saveId).file
                require(backup.name.lowercase().endsWith(SaveManager.BACKUP_NAME)) { "notBackup" }
                // The slot the backup replaces comes from the listing entry with the same id;
                // without one, restore stops.
                val expectedOldName = store.listSaves().saves.firstOrNull { it.id == saveId }?.backupSlot
                    ?: error("backupSlotUnknown")
                // Part of the backup's name in front of the fixed backup file name
                val prefix = backup.name.dropLast(SaveManager.BACKUP_NAME.length)
                // Tried in order: the backup's own folder with the prefix kept, then a
                // saves-directory subfolder named by the prefix minus a trailing backslash, or,
                // with no prefix and a backup outside the saves directory, the parent folder name
                // joined to the slot by a backslash.
                val mainCandidates = arrayOf(
                    File(backup.parentFile, prefix + expectedOldName),
                    if (prefix.isNotEmpty()) File(File(store.getSavesDirectory(), prefix.removeSuffix("\\")), expectedOldName)
                    else if (backup.parentFile?.canonicalFile != store.getSavesDirectory().canonicalFile)
                        File(store.getSavesDirectory(), "${backup.parentFile?.name}\\$expectedOldName")
                    else null,
                )
                // With no candidate present as a file, the first candidate becomes the move
                // target.
                val main = mainCandidates.filterNotNull().firstOrNull { GameStorage.isFileAt(it) }
                    ?: mainCandidates[0]!!
                // No main save yet, so one move puts the backup in place.
                if (!GameStorage.existsAt(main)) {
                    check(GameStorage.moveFile(backup, main)) { "Could not restore ${backup.name}" }
                    return store.listSaves()
                }

                // A uniquely named temporary file lets backup and main trade places in three
                // moves.
                val exchange = File(store.getSavesDirectory(), ".swap-${UUID.randomUUID()}")
                check(GameStorage.moveFile(backup, exchange)) { "Could not restore ${backup.name}" }
                // The backup goes back to its own name before failing.
                if (!GameStorage.moveFile(main, backup)) {
                    GameStorage.moveFile(exchange, backup)
                    error("Could not restore ${backup.name}")
                }
                // Both earlier moves are reversed before failing.
                if (!GameStorage.moveFile(exchange, main)) {
                    GameStorage.moveFile(backup, main)
                    GameStorage.moveFile(exchange, backup)
                    error("Could not restore ${backup.name}")
                }
                store.listSaves()
            }
            else -> synchronized(store) {
                require(confirmed) { "Save removal requires explicit confirmation" }
                val target = store.findSaveById(saveId).file
                check(GameStorage.deleteFile(target)) { "Could not remove ${target.name}" }
                store.deleteEmptyParents(target.parentFile)
                store.listSaves()
            }
        }
    }
}
