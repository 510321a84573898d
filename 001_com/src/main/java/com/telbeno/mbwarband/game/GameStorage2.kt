package com.telbeno.mbwarband.game

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException

/** Where the game files live, and how the chosen location is reached. */
object GameStorage {
    internal const val PREFS = "game_manager"

    @Volatile
    var loadingStarted = false

    @Volatile
    var loadingDone = false

    /** Top-level game folders and the part ("main" or "patch") each belongs to. */
    val moduleFolders = mapOf(
        "commonres" to "main", "textures" to "main", "textureshd" to "main", "sounds" to "main", "music" to "main",
        "data" to "patch", "languages" to "patch", "modules" to "patch",
    )

    /** Whether the chosen game folder can be reached right now. */
    fun isStorageAccessible(context: Context): Boolean {
        val game = resolveGameFolder(context)
        return when (getStorageKind(context)) {
            StorageKind.CUSTOM -> {
                val tree = if (getStorageKind(context) == StorageKind.CUSTOM) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString("storage.custom_tree", null)
                        ?.let { Uri.parse(it) }
                } else null
                // The picked tree needs a kept read and write grant.
                tree != null &&
                    context.contentResolver.persistedUriPermissions.any {
                        // A grant that lacks either read or write makes the custom folder count as
                        // unreachable.
                        it.uri == tree && it.isReadPermission && it.isWritePermission
                    } &&
                    game.isDirectory
            }

            // With no choice stored, the folder also counts as reachable without the permission if
            // it, or its main or patch folder, can still be listed.
            StorageKind.SDCARD, null ->
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                    game.list() != null ||
                    listOf("main", "patch").any { File(game, it).list() != null }

            // The app's own folder under Android/data.
            else -> true
        }
    }

    private fun findChildDirectory(directory: File, name: String): File? =
        directory.listFiles()?.firstOrNull { it.isDirectory && it.name.equals(name, ignoreCase = true) }

    /**
     * Either part alone is enough to count as a game root.
     */
    fun isGameRoot(directory: File): Boolean =
        directory.resolve("main").isDirectory || directory.resolve("patch").isDirectory

    fun getStorageKind(context: Context): StorageKind? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = prefs.getString("storage.kind", null) ?: return null
        // A stored key that matches no kind gives null, the same as no choice at all.
        return StorageKind.entries.firstOrNull { it.storageKey == key }
    }

    /** Moves the saves into the game folder and links them back in place. */
    @Throws(IOException::class)
    fun relinkSavedata(context: Context) {
        val link = File(context.filesDir, "Savegames")
        val target = File(resolveGameFolder(context), "savedata")
        val current = readSymlinkTarget(link)
        // The link already points at the game folder, so a repeated call changes nothing.
        if (current?.absolutePath == target.absolutePath) return
        if (!target.isDirectory && !target.mkdirs()) throw IllegalStateException("savedataFolderFailed")
        // An existing link has its old target's files moved over before the link itself is
        // deleted. Otherwise Savegames is a plain folder, and its contents are moved instead.
        if (current != null) {
            moveFiles(current, target)
            if (!link.delete()) throw IllegalStateException("savedataLinkFailed")
        } else {
            moveFiles(link, target)
        }
        // If the link cannot be made, the saves go back under Savegames before the error is
        // thrown.
        runCatching { Os.symlink(target.absolutePath, link.path) }.getOrElse { cause ->
            moveFiles(target, link)
            throw IllegalStateException("savedataLinkFailed", cause)
        }
        // Called again so the document tree picks up the new saves link.
        resolveGameFolder(context)
    }

    /**
     * Gives null for a missing file, for any error, and for anything that is not a symbolic link.
     */
    private fun readSymlinkTarget(file: File): File? = runCatching {
        if (OsConstants.S_ISLNK(Os.lstat(file.path).st_mode)) File(Os.readlink(file.path)) else null
    }.getOrNull()

    fun listModuleFolders(root: File): ArrayList<File> =
        (root.listFiles() ?: emptyArray())
            .filterTo(ArrayList()) { it.isDirectory && it.name.lowercase() in moduleFolders }

    /**
     * Moves [source] to [destination]: an existing destination folder is
     * merged into, and an existing destination file is only replaced by a
     * newer one.
     */
    @Throws(IOException::class)
    private fun moveFiles(source: File, destination: File) {
        if (!source.exists()) return
        // A plain rename is tried first. Copying is the fallback when the destination exists or
        // the rename fails.
        if (destination.exists() || !source.renameTo(destination)) {
            when {
                source.isDirectory -> {
                    if (!destination.isDirectory && !destination.mkdirs()) {
                        throw IllegalStateException("could not create ${destination.path}")
                    }
                    source.listFiles()?.forEach { moveFiles(it, File(destination, it.name)) }
                    // Each child has already moved or thrown, so only the empty folder is left to
                    // delete.
                    source.delete()
                }
                else -> {
                    // A source no newer than the destination is dropped, and the destination kept.
                    // The source is deleted either way.
                    if (!destination.exists() || source.lastModified() > destination.lastModified()) {
                        source.copyTo(destination, overwrite = true)
                        // The source's time is kept, so later merges compare correctly. This is
                        // skipped when the destination maps to a document URI.
                        GameFiles.toDocumentUri(destination)
                            ?: destination.setLastModified(source.lastModified())
                    }
                    if (!source.delete()) throw IllegalStateException("could not move ${source.path}")
                }
            }
        }
    }

    /** Whether the game is already installed at the chosen location. */
    fun isGameInstalled(context: Context): Boolean = isStorageAccessible(context) && run {
        val folder = resolveGameFolder(context)
        // A missing or empty techniques.xml counts as not installed.
        folder.resolve("main").isDirectory &&
            folder.resolve("patch").isDirectory &&
            folder.resolve("patch/GLShaders/techniques.xml").run { isFile && length() > 0 }
    }

    /**
     * Returns the game folder for the chosen storage kind, and points
     * [GameFiles] at the picked document tree, if there is one.
     */
    fun resolveGameFolder(context: Context): File {
        // With no stored choice, the shared-storage folder is used. CUSTOM without a stored path
        // throws.
        val game = when (getStorageKind(context) ?: StorageKind.SDCARD) {
            // Files on the shared storage, under the game's familiar name.
            StorageKind.SDCARD -> File(Environment.getExternalStorageDirectory(), "mnb")
            // The user's own folder, used as it stands.
            StorageKind.CUSTOM -> File(
                requireNotNull(
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString("storage.custom_path", null),
                ),
            )
            // The app's own folder under Android/data.
            else -> context.getExternalFilesDir(null)?.parentFile
                ?: File(Environment.getExternalStorageDirectory(), "Android/data/${context.packageName}")
        }
        val tree = if (getStorageKind(context) == StorageKind.CUSTOM) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("storage.custom_tree", null)
                ?.let { Uri.parse(it) }
        } else null
        // The saves link counts only when it points inside the game folder.
        val savegames = File(context.filesDir, "Savegames")
        val documentLink = readSymlinkTarget(savegames)?.takeIf {
            // The separator is added so that a sibling such as "/x/mnb2" does not match the game
            // folder "/x/mnb".
            tree != null && it.path.startsWith(game.path + File.separator, ignoreCase = false)
        }
        val contentResolver = context.contentResolver
        val directFileLinks = documentLink?.let { mapOf(savegames to it) } ?: emptyMap()
        // Replaced on every call, and cleared when no tree was picked.
        GameFiles.documentTree = if (tree != null) {
            DocumentTree(
                game.path,
                tree,
                contentResolver,
                directFileLinks.entries.associate { (link, target) -> link.path to target.path },
            )
        } else null
        return game
    }

    /** Remembers the chosen storage location, to be used from the next launch on. */
    fun saveStorageLocation(
        context: Context,
        kind: StorageKind,
        customPath: String?,
        customTree: Uri?,
    ) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val externalSaves = preferences.getBoolean("patch.external_savedata", false)
        val edit = preferences.edit()
            .putString("storage.kind", kind.storageKey)
        if (customPath != null) edit.putString("storage.custom_path", customPath)
        if (customTree != null) edit.putString("storage.custom_tree", customTree.toString())
        // A synchronous commit, so a failure throws before any relinking is attempted.
        if (!edit.commit()) throw IllegalStateException("could not save the game folder")
        // Relink failures are ignored, and the saves stay where they were.
        if (externalSaves) runCatching { relinkSavedata(context) }
    }

    fun getTextureCacheDir(context: Context): File {
        val permanent = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("patch.permanent_texture_cache", false)
        // The system may clear cacheDir when storage runs low, while filesDir is kept.
        val parent = if (permanent) context.filesDir else context.cacheDir
        return File(parent, "textures")
    }
}
