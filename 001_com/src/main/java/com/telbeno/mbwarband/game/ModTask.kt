/*
 * Runs one background job when invoked, chosen by mode and fixed by the constructor that built it:
 * undoing a module localization action (0), exporting a save to a content Uri (1), importing a
 * Base64 save (2), or pruning other modules' texture caches and building texture tasks (3). The
 * three shared fields hold different types per mode, so invoke casts them back, and a mode 0 or 2
 * task built with mismatched arguments fails with ClassCastException only when run. Each branch
 * returns the refreshed state (scan, save list or task list) as the job's result.
 */
package com.telbeno.mbwarband.game

import android.net.Uri
import android.util.Base64
import java.io.File

// Background jobs for mods, saves and texture caches, selected by [mode].
class ModTask : () -> Any? {
    val mode: Int
    val subject: Any
    val text: String
    val argument: Any

    constructor(subject: SavedataBridge, text: String, argument: Uri) {
        mode = 1
        this.subject = subject
        this.text = text
        this.argument = argument
    }

    constructor(subject: TextureCache, argument: ArrayList<TextureScope>, text: String) {
        mode = 3
        this.subject = subject
        this.argument = argument
        this.text = text
    }

    /**
     * Used for modes 0 and 2, where subject is a String id and argument is the GameManager or
     * SavedataBridge.
     */
    constructor(text: String, argument: Any, subject: String, mode: Int) {
        this.mode = mode
        this.text = text
        this.argument = argument
        this.subject = subject
    }

    override fun invoke(): Any? {
        return when (mode) {
            0 -> {
                val actionId = text
                val store = argument as GameManager
                val moduleId = subject as String
                // An ai action also owns a translation JSON file and a terms directory for its
                // target, so those are removed first; this is refused while a run for the same
                // module and target is active.
                if (actionId.startsWith("ai:")) {
                    val translator = store.translation(moduleId)
                    val target = actionId.substringAfter(':')
                    val progress = translationProgress
                    if (progress?.running == true &&
                        progress.moduleId == translator.config.id &&
                        progress.target == target
                    ) {
                        error("stop the translation first")
                    }
                    translator.jsonFile(target).delete()
                    translator.termsFile(target).deleteRecursively()
                }
                val mod = store.moduleLocalization(moduleId)
                // The type is the text before the first colon, and an id with no colon is its own
                // type, e.g. "font:x" gives "font".
                val type = actionId.substringBefore(':')
                val moduleDir = mod.moduleDir
                if (type != "font") {
                    // Undo replays every item recorded under the entry whose owner id equals the
                    // full action id, then drops its fix file; an id with no such entry fails with
                    // "nothing to undo".
                    val changes = mod.listEntries()
                        .find { it.owner.id == actionId }
                        ?.items
                        ?: error("nothing to undo")
                    changes.forEach { ModuleLocalization.undo(it) }
                    mod.fixFile(actionId).delete()
                    if (type == "ai") {
                        // The language folder is deleted only when it is found and listNames
                        // returns null or nothing, so a folder still holding files is kept.
                        ModuleDataLoader.findLanguageFolder(moduleDir, actionId.substringAfter(':'))?.takeIf {
                            GameStorage.listNames(it).isNullOrEmpty()
                        }?.let(GameStorage::deleteFile)
                    }
                } else {
                    val layer = actionId.substringAfter(':')
                    // The layer name is checked against the supported fixes before it becomes a
                    // path segment, so an unknown name deletes nothing.
                    if (!ModuleLocalization.localizationFixes.isSupported(layer)) {
                        throw IllegalArgumentException("unknown localization fix")
                    }
                    File(File(mod.context.filesDir, "localization/layers/" + moduleDir.name), layer).deleteRecursively()
                }
                // The rescan's return value is the task result, so callers see the state after the
                // undo.
                mod.scan(null)
            }

            1 -> {
                val save = subject as SavedataBridge
                val slotId = text
                val uri = argument as Uri
                // Export and import both lock save.saveManager, so they never overlap on one store.
                synchronized(save.saveManager) {
                    val file = save.saveManager.findSaveById(slotId).file
                    // A null stream from the resolver becomes an error instead of an export that
                    // silently writes nothing.
                    val output = save.saveManager.context.contentResolver.openOutputStream(uri, "w")
                        ?: error("Could not open the export destination")
                    output.buffered().use { copy ->
                        GameStorage.openInput(file).buffered().use { input -> input.copyTo(copy) }
                    }
                    save.saveManager.listSaves()
                }
            }

            2 -> {
                val data = text
                val save = argument as SavedataBridge
                val slotId = subject as String
                // Base64 length of the largest accepted save
                if (data.length > 357913944L) error("saveTooLarge")
                val bytes = Base64.decode(data, Base64.DEFAULT)
                synchronized(save.saveManager) {
                    val file = save.saveManager.findSaveById(slotId).file
                    // Empty and over-256 MiB payloads are rejected under the lock, after the slot
                    // lookup and before anything is written.
                    if (bytes.isEmpty()) error("saveEmpty")
                    if (bytes.size > 256L * 1024 * 1024) error("saveTooLarge")
                    save.saveManager.installSave(file, bytes.inputStream())
                    save.saveManager.listSaves()
                }
            }

            else -> {
                val cache = subject as TextureCache
                // listFiles returns null when the cache directory is missing or unreadable, and
                // the ?. chain then skips the cleanup.
                val moduleBaseDirs = cache.cacheDir().listFiles()
                val scopes = argument as ArrayList<TextureScope>
                val activeId = text
                // Every module folder except the active one loses its scope subfolders and its
                // module file; the final delete only succeeds if nothing else remains in the
                // folder.
                moduleBaseDirs?.filter { moduleBaseDir ->
                    moduleBaseDir.isDirectory && moduleBaseDir.name != activeId
                }?.forEach { moduleBaseDir ->
                    scopes.forEach { scope -> File(moduleBaseDir, scope.name).deleteRecursively() }
                    File(moduleBaseDir, "module").delete()
                    moduleBaseDir.delete()
                }
                // The result has one TaskFunction mapping per collected texture across all scopes,
                // each built with mode 4 and the active id.
                scopes.flatMap { scope ->
                    scope.collectTextures().map(TaskFunction(scope, cache, activeId, 4)).toList()
                }
            }
        }
    }
}
