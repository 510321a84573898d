/*
 * Copies save files between the app's saves directory and a folder or document picked through the
 * storage access framework, with mode choosing the direction. Each branch runs while holding the
 * lock on owner.saveManager, so it cannot interleave with other code that synchronizes on that
 * object, and each returns storage.listSaves() when done. A backup rebuilds the relative folder
 * layout as document folders under the picked tree. An import derives a module and a file name
 * from the picked document's path and stores the save in the flat saves directory under a
 * backslash-joined name.
 */
package com.telbeno.mbwarband.game

import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID

// Save transfers through the storage access framework: mode 0 backs every save up into the
// picked folder, mode 1 imports the picked .sav document, any other mode imports every .sav
// found in the picked folder.
class SaveFileTask(
        private val owner: SavedataBridge, private val treeUri: Uri, private val mode: Int) : () -> Any? {
    /**
     * Conflicts, invalid names and provider calls that return null all throw, so an invocation can
     * fail part-way; a backup that fails mid-loop keeps the files it had already copied.
     */
    override fun invoke(): Any? = when (mode) {
        0 -> {
            val storage = owner.saveManager
            synchronized(storage) {
                val resolver = storage.context.contentResolver
                val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri))
                for (file in SaveManager.listFilesRecursively(storage.getSavesDirectory())) {
                    val segments = SaveManager.splitPath(
                            SaveManager.relativePath(storage.getSavesDirectory(), file))
                    // If the split yields no segments, the file's own name is used and it goes
                    // straight under the root.
                    val name = segments.lastOrNull() ?: file.name
                    var parent = rootUri
                    // Walks the folder segments, reusing a matching child or creating it; for
                    // segments [a, b, c.sav] the file lands in root/a/b. A file that has the name
                    // of a needed folder stops the backup rather than being replaced.
                    for (folder in segments.dropLast(1)) {
                        val existing = storage.findChild(treeUri, parent, folder)
                        if (existing != null) {
                            check(existing.directory) { "$folder is not a folder in the backup destination" }
                            parent = existing.uri
                            continue
                        }
                        SaveManager.requireValidName(folder, "module")
                        parent = DocumentsContract.createDocument(resolver, parent,
                                "vnd.android.document/directory", folder)
                                ?: error("Could not create backup folder $folder")
                    }
                    val existing = storage.findChild(treeUri, parent, name)
                    check(existing == null || !existing.directory) {
                        "$name is a folder in the backup destination"
                    }
                    // An existing document of the same name is overwritten, not duplicated; mode
                    // "wt" truncates it first so a shorter save leaves no stale trailing bytes.
                    val target = if (existing != null) {
                        existing.uri
                    } else {
                        DocumentsContract.createDocument(resolver, parent,
                                "application/octet-stream", name)
                                ?: error("Could not create backup file $name")
                    }
                    GameStorage.openInput(file).buffered().use { input ->
                        val output = resolver.openOutputStream(target, "wt")
                                ?: error("Could not write backup file $name")
                        output.buffered().use { input.copyTo(it) }
                    }
                }
                storage.listSaves()
            }
        }
        1 -> {
            val storage = owner.saveManager
            synchronized(storage) {
                val resolver = storage.context.contentResolver
                // A null cursor, an empty result or a null column all leave displayName null.
                val displayName = resolver.query(treeUri, arrayOf("_display_name"), null, null, null)
                        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                        ?.trim()
                val segments = SaveManager.splitPath(displayName ?: "")
                val fileName = segments.lastOrNull() ?: ""
                SaveManager.requireValidName(fileName, "save file")
                if (!fileName.lowercase(Locale.ROOT).endsWith(".sav")) {
                    throw IllegalArgumentException("onlySavFiles")
                }
                // Only the first folder segment names the module: for segments [Native, sub,
                // a.sav] the module is Native and sub is ignored. A bare file name falls back to
                // the current module.
                val module = segments.dropLast(1).firstOrNull()
                        ?.also { SaveManager.requireValidName(it, "module") }
                        ?: storage.currentModule()
                val dir = storage.getSavesDirectory()
                if (!dir.isDirectory && !dir.mkdirs()) {
                    throw IllegalStateException("Could not create the Savegames directory")
                }
                // saves are stored flat, named "<module>\<file>"
                val target = File(dir, module + "\\" + fileName)
                // Rejects the import if the flat name or a nested module/file layout already holds
                // that save, so an import never replaces one.
                check(!GameStorage.existsAt(target) && !GameStorage.existsAt(File(File(dir, module), fileName))) {
                    "A save named $module\\$fileName already exists"
                }
                // The data is written and synced to a hidden temp file in the same directory, then
                // moved into place, so the target name appears only after the copy is complete.
                val temp = File(dir, ".import-" + UUID.randomUUID())
                try {
                    val input = resolver.openInputStream(treeUri)
                            ?: throw IllegalStateException("Could not open the selected document")
                    input.use { stream ->
                        GameStorage.openOutput(temp, false).use { output ->
                            SaveManager.copy(stream, output)
                            (output as FileOutputStream).fd.sync()
                        }
                    }
                    if (!GameStorage.moveFile(temp, target)) {
                        throw IllegalStateException("Could not install the imported save")
                    }
                } finally {
                    // Removes the temp file when the copy or the move failed; after a successful
                    // move it is gone and nothing is deleted.
                    if (GameStorage.existsAt(temp)) GameStorage.deleteFile(temp)
                }
                storage.listSaves()
            }
        }
        else -> {
            val storage = owner.saveManager
            synchronized(storage) {
                val found = ArrayList<TreeSaveDocument>()
                val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri))
                storage.collectSaves(treeUri, rootUri, emptyList(), 0, found)
                if (found.isEmpty()) {
                    throw IllegalStateException("noSavFiles")
                }
                val dir = storage.getSavesDirectory()
                if (!dir.isDirectory && !dir.mkdirs()) {
                    throw IllegalStateException("Could not create the Savegames directory")
                }
                // Unlike mode 1, nothing here checks for an existing target before installSave.
                // Names are validated per save, so an invalid one aborts the loop after earlier
                // saves were installed.
                for (save in found) {
                    val fileName = save.parts.last()
                    SaveManager.requireValidName(fileName, "save file")
                    val module = save.parts.dropLast(1).firstOrNull()
                            ?.also { SaveManager.requireValidName(it, "module") }
                            ?: storage.currentModule()
                    val target = File(dir, module + "\\" + fileName)
                    val input = storage.context.contentResolver.openInputStream(save.uri)
                            ?: error("Could not read $fileName from the selected folder")
                    storage.installSave(target, input)
                }
                storage.listSaves()
            }
        }
    }
}
