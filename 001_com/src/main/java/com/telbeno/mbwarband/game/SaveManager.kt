package com.telbeno.mbwarband.game

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID

/**
 * The saves under the app's Savegames folder, flat ("Module\file.sav") or per module
 * ("Module/file.sav"): the listing with each save's parsed header, backup slot and map location,
 * and the lookups and writes the save jobs share. [selectedModuleDir] is the game service's
 * selected module folder; its siblings hold each save's module (parties.txt, scenes.txt).
 */
class SaveManager(val context: Context, private val selectedModuleDir: () -> File?) {
    /** Messages of rejected page-side writes, shown as the save's parseError until it is written again. */
    private val rejectedWrites = HashMap<String, String>()

    fun getSavesDirectory(): File = File(context.filesDir, "Savegames")

    fun currentModule(): String = runCatching { selectedModuleDir() }.getOrNull()?.name ?: "Native"

    @Synchronized
    fun listSaves(): SavedataState {
        val root = getSavesDirectory()
        val modules = runCatching { selectedModuleDir() }.getOrNull()?.parentFile
        val entries = listFilesRecursively(root)
            .filter { it.name.lowercase(Locale.ROOT).endsWith(".sav") }
            .map { describe(root, it, modules) }
        val saves = entries.map { if (it.backup) SavedataEntry.withBackupPath(it, backupSlotOf(it, entries)) else it }
        return SavedataState(root.path, saves.sortedWith(compareByDescending<SavedataEntry> { it.modifiedAt }.thenBy { it.relativePath }))
    }

    private fun describe(root: File, file: File, modules: File?): SavedataEntry {
        val relative = relativePath(root, file)
        val parts = splitPath(relative)
        val module = parts.dropLast(1).firstOrNull()
        val bytes = with(WarbandMapParser) { file.readBytesIfSmall() }
        val parsed = runCatching { parseHeader(bytes ?: error("saveUnreadable")) }
        val moduleDir = module?.let { name -> modules?.let { File(it, name) } }
        return SavedataEntry(
            id = relative,
            moduleName = module,
            fileName = parts.last(),
            relativePath = relative,
            sizeBytes = GameStorage.lengthOf(file),
            modifiedAt = GameStorage.lastModifiedOf(file),
            backup = file.name.lowercase(Locale.ROOT).endsWith(BACKUP_NAME),
            parsed = parsed.getOrNull(),
            currentPlaceName = parsed.getOrNull()?.let { placeName(moduleDir, it.currentSiteId) },
            mapLocation = WarbandMapParser.locateNearestTown(moduleDir, bytes),
            parseError = rejectedWrites[relative] ?: parsed.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName },
            backupSlot = null,
            file = file,
        )
    }

    /**
     * The live save a game backup was copied from: the newest save beside it (same folder and name
     * prefix) with the same player and save name.
     */
    private fun backupSlotOf(backup: SavedataEntry, entries: List<SavedataEntry>): String? {
        val prefix = backup.file.name.dropLast(BACKUP_NAME.length)
        return entries.filter {
            !it.backup && it.file.parentFile == backup.file.parentFile && it.file.name.startsWith(prefix) &&
                it.parsed != null && it.parsed.playerName == backup.parsed?.playerName &&
                it.parsed.saveName == backup.parsed?.saveName
        }.maxByOrNull { it.modifiedAt }?.file?.name?.removePrefix(prefix)
    }

    /** The party name of the town, castle or village whose scene is [siteId] in the module's scenes.txt. */
    private fun placeName(moduleDir: File?, siteId: Int): String? {
        val scenes = WarbandMapParser.findChildFile(moduleDir, "scenes.txt") ?: return null
        val scene = runCatching { GameStorage.readLines(scenes, WarbandMapParser.windows1252) }.getOrNull()
            ?.map { it.trim().substringBefore(' ') }?.filter { it.startsWith("scn_") }?.getOrNull(siteId) ?: return null
        val match = WarbandMapParser.scenePattern.find(scene) ?: return null
        val partyId = WarbandMapParser.townPrefixes.first { it == "p_${match.groupValues[1]}_" } + match.groupValues[2]
        val parties = WarbandMapParser.findChildFile(moduleDir, "parties.txt") ?: return null
        return WarbandMapParser.readParties(parties).firstOrNull { it.partyId.equals(partyId, ignoreCase = true) }?.partyName
    }

    fun findSaveById(id: String): SavedataEntry =
        listSaves().saves.firstOrNull { it.id == id } ?: throw IllegalArgumentException("saveNotFound")

    fun readSaveBytes(id: String): ByteArray = GameStorage.readBytes(findSaveById(id).file)

    fun removeSave(id: String, confirmed: Boolean): SavedataState = SaveSlotAction(this, id, confirmed, 1)() as SavedataState

    fun restoreBackup(id: String, confirmed: Boolean): SavedataState = SaveSlotAction(this, id, confirmed, 0)() as SavedataState

    fun modifyGold(id: String, gold: Int): SavedataState = GoldSaveWriter(this, id, gold).invoke() as SavedataState

    @Synchronized
    fun recordRejectedSaveWrite(id: String, error: Throwable) {
        rejectedWrites[id] = error.message ?: error.javaClass.simpleName
    }

    /** The save's bytes and where the player's gold sits in them. */
    fun readGoldSave(id: String): SaveSlot {
        val file = findSaveById(id).file
        val bytes = with(WarbandMapParser) { file.readBytesIfSmall() } ?: error("saveUnreadable")
        val offset = goldOffset(bytes) ?: error("This save does not expose a player-gold field")
        return SaveSlot(bytes, offset, file)
    }

    /** Writes [input] over [target] through a temporary file in the saves folder, then a rename. */
    @Synchronized
    fun installSave(target: File, input: InputStream) {
        val temp = File(getSavesDirectory(), ".import-" + UUID.randomUUID())
        try {
            input.use { stream -> GameStorage.openOutput(temp, false).use { copy(stream, it) } }
            check(GameStorage.moveFile(temp, target)) { "Could not write ${target.name}" }
            rejectedWrites.remove(relativePath(getSavesDirectory(), target))
        } finally {
            if (GameStorage.existsAt(temp)) GameStorage.deleteFile(temp)
        }
    }

    /** Removes [dir] and its parents while they are empty, up to the saves folder. */
    fun deleteEmptyParents(dir: File?) {
        val root = getSavesDirectory()
        var current = dir
        while (current != null && current.path.startsWith(root.path + File.separator) &&
            GameStorage.listNames(current)?.isEmpty() == true && GameStorage.deleteFile(current)
        ) current = current.parentFile
    }

    /** The child document of [parent] named [name] in the picked tree, or null. */
    internal fun findChild(treeUri: Uri, parent: Uri, name: String): DocumentEntry? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(parent))
        val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE)
        context.contentResolver.query(children, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getString(1) != name) continue
                return DocumentEntry(DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)),
                    cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR)
            }
        }
        return null
    }

    /** Adds every .sav document below [document] to [out], with its path of names, at most four folders deep. */
    fun collectSaves(treeUri: Uri, document: Uri, path: List<String>, depth: Int, out: ArrayList<TreeSaveDocument>) {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(document))
        val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE)
        context.contentResolver.query(children, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0))
                val name = cursor.getString(1)
                if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    if (depth < 4) collectSaves(treeUri, uri, path + name, depth + 1, out)
                } else if (name.lowercase(Locale.ROOT).endsWith(".sav")) {
                    out += TreeSaveDocument(uri, ArrayList(path + splitPath(name)))
                }
            }
        }
    }

    companion object {
        /** First bytes of the checksum trailer that saves written by the game may end with. */
        @JvmField
        val MAGIC = "SAVECRC1".toByteArray(Charsets.US_ASCII)

        const val BACKUP_NAME = "last_savegame_backup.sav"

        private val playerTroop = "trp_player".toByteArray(Charsets.US_ASCII)

        fun listFilesRecursively(root: File): Iterable<File> =
            GameStorage.openFileTree(root).filter { GameStorage.isFileAt(it) }.asIterable()

        /** Splits on both separators, so a flat name "Module\file.sav" gives its module and file. */
        fun splitPath(path: String): List<String> = path.split('/', '\\').filter { it.isNotEmpty() }

        fun relativePath(root: File, file: File): String = file.toRelativeString(root)

        fun requireValidName(name: String, what: String) {
            require(name.isNotBlank() && name != "." && name != ".." && name.none { it in "/\\\u0000" }) {
                "Invalid $what name: $name"
            }
        }

        fun copy(input: InputStream, output: OutputStream) {
            input.copyTo(output)
        }

        /**
         * The header, then the game fields up to the current site (little-endian; strings are an
         * int32 length and the bytes): magic, game version, module version, save name, player name,
         * level, date, game time, seed, save mode, five settings from version 1137 on, date timer,
         * hour, day, week, month, year, unused, four floats, a string, unused, tutorial flags,
         * prisoner price, encountered parties 1 and 2, current menu, current site.
         */
        fun parseHeader(bytes: ByteArray): SaveInfo {
            val reader = ModSaveStore(BufferedInputStream(bytes.inputStream()))
            val magic = reader.readLittleEndianInt()
            val gameVersion = reader.readLittleEndianInt()
            val moduleVersion = reader.readLittleEndianInt()
            val saveName = reader.readString()
            val playerName = reader.readString()
            val level = reader.readLittleEndianInt()
            val date = Float.fromBits(reader.readLittleEndianInt())
            reader.skipFully(16L + if (gameVersion > 1136) 20 else 0)
            reader.skipFully(12)
            val day = reader.readLittleEndianInt()
            reader.skipFully(32)
            reader.readString()
            reader.skipFully(12)
            val encountered = reader.readLittleEndianInt()
            reader.skipFully(8)
            val site = reader.readLittleEndianInt()
            val gold = goldOffset(bytes)?.let { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(it) }
            return SaveInfo(magic, moduleVersion, gameVersion, saveName, playerName, level, date, day, encountered, site, gold)
        }

        /** The player troop's gold: the int32 after the name string that follows the "trp_player" id. */
        fun goldOffset(bytes: ByteArray): Int? {
            val at = (0..bytes.size - playerTroop.size).firstOrNull { i -> playerTroop.indices.all { bytes[i + it] == playerTroop[it] } }
                ?: return null
            val lengthAt = at + playerTroop.size
            if (lengthAt + 4 > bytes.size) return null
            val length = ByteBuffer.wrap(bytes, lengthAt, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val offset = lengthAt + 4L + length
            return if (length in 0..1_048_576 && offset + 4 <= bytes.size) offset.toInt() else null
        }
    }
}

/** A save's bytes, the offset of the player's gold in them, and its file. */
class SaveSlot(@JvmField val bytes: ByteArray, @JvmField val goldOffset: Int, @JvmField val file: File)
