package com.telbeno.mbwarband.game

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

/** The storage locations the game folder can be chosen from, under the key each is saved as. */
enum class StorageKind(val storageKey: String) { SDCARD("sdcard"), CUSTOM("custom"), APP_DATA("app") }

/** Where the game files live, and how the chosen location is reached. */
object GameStorage {
    internal const val PREFS = "game_manager"

    @Volatile
    var loadingStarted = false

    @JvmField
    @Volatile
    var loadingDone = false

    /** A storage permission request is out; the tool clears it when the answer comes. */
    @JvmField
    @Volatile
    var permissionPending = false

    /** Whether the page should suggest the channel; kept across recreation by MainActivity. */
    @JvmField
    @Volatile
    var suggestionDue = false

    // The texture cache's version counter and the cached launcher state, each under its lock.
    @JvmField
    val textureLock = Any()

    @JvmField
    var textureVersion = 0

    @JvmField
    val storageLock = Any()

    @JvmField
    var launcherFlag = false

    @JvmField
    var cachedState: Any? = null

    /** Counts a visit to the launcher; the channel is suggested once, at the [SUGGEST_AFTER_VISITS]th. */
    fun countLauncherVisit(context: Context) {
        val preferences = getPreferences(context, PREFS)
        val visits = preferences.getInt("launcher.visits", 0) + 1
        preferences.edit().putInt("launcher.visits", visits).apply()
        if (visits == SUGGEST_AFTER_VISITS) suggestionDue = true
    }

    private const val SUGGEST_AFTER_VISITS = 5

    fun getPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The picked document tree of a custom game folder, or null. */
    fun selectedTree(context: Context): Uri? =
        if (getStorageKind(context) == StorageKind.CUSTOM) {
            getPreferences(context, PREFS).getString("storage.custom_tree", null)?.let { Uri.parse(it) }
        } else null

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
                val tree = selectedTree(context)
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
    fun moveFiles(source: File, destination: File) {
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
                        toDocumentUri(destination)
                            ?: destination.setLastModified(source.lastModified())
                    }
                    if (!source.delete()) throw IllegalStateException("could not move ${source.path}")
                }
            }
        }
    }

    /** Whether the game is already installed at the chosen location. */
    @JvmStatic fun isGameInstalled(context: Context): Boolean = isStorageAccessible(context) && run {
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
        val tree = selectedTree(context)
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
        session = if (tree != null) {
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

    // File access that reaches into the picked document tree when the file lies in it, and uses
    // plain files otherwise.

    private fun inTree(file: File) = toDocumentUri(file) != null

    /** A document's descriptor; a failed open throws with its errno text. */
    private fun openDocument(file: File, flags: Int): ParcelFileDescriptor {
        val fd = nativeOpen(file.path, flags)
        if (fd < 0) throw IOException("${file.path}: ${Os.strerror(-fd)}")
        return ParcelFileDescriptor.adoptFd(fd)
    }

    /** An open file's result, or the negative errno of the open (EISDIR for a directory). */
    private fun probe(file: File): Int = nativeOpen(file.path, OsConstants.O_RDONLY).also {
        if (it >= 0) ParcelFileDescriptor.adoptFd(it).close()
    }

    fun isFileAt(file: File): Boolean = if (inTree(file)) probe(file) >= 0 else file.isFile

    fun isDirectoryAt(file: File): Boolean =
        if (inTree(file)) probe(file) == -OsConstants.EISDIR else file.isDirectory

    fun existsAt(file: File): Boolean =
        if (inTree(file)) probe(file).let { it >= 0 || it == -OsConstants.EISDIR } else file.exists()

    /** The size in bytes, 0 when it cannot be read. */
    fun lengthOf(file: File): Long =
        if (inTree(file)) runCatching { withDescriptor(file) { Os.fstat(it.fileDescriptor).st_size } }.getOrDefault(0L)
        else file.length()

    /** The modification time in milliseconds, 0 when it cannot be read. */
    fun lastModifiedOf(file: File): Long =
        if (inTree(file)) runCatching { withDescriptor(file) { Os.fstat(it.fileDescriptor).st_mtime * 1000 } }.getOrDefault(0L)
        else file.lastModified()

    fun listNames(directory: File): Array<String>? =
        if (inTree(directory)) nativeList(directory.path)?.map { it.removeSuffix("/") }?.toTypedArray()
        else directory.list()

    fun listChildren(directory: File): Array<File>? = listNames(directory)?.map { File(directory, it) }?.toTypedArray()

    /** Every file and folder below [root], depth first. */
    fun openFileTree(root: File): Sequence<File> = DirectoryScanCoroutine(root).scan()

    /** Runs [block] with the file opened for reading; the descriptor is closed after. */
    fun <T> withDescriptor(file: File, block: (ParcelFileDescriptor) -> T): T =
        (if (inTree(file)) openDocument(file, OsConstants.O_RDONLY)
        else ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use(block)

    fun openInput(file: File): InputStream =
        if (inTree(file)) ParcelFileDescriptor.AutoCloseInputStream(openDocument(file, OsConstants.O_RDONLY))
        else FileInputStream(file)

    fun openOutput(file: File, append: Boolean): FileOutputStream =
        if (inTree(file)) {
            val mode = if (append) OsConstants.O_APPEND else OsConstants.O_TRUNC
            ParcelFileDescriptor.AutoCloseOutputStream(openDocument(file, OsConstants.O_WRONLY or OsConstants.O_CREAT or mode))
        } else FileOutputStream(file, append)

    fun openReader(file: File, charset: Charset): BufferedReader = openInput(file).bufferedReader(charset)

    fun readBytes(file: File): ByteArray = openInput(file).use { it.readBytes() }

    fun readText(file: File, charset: Charset): String = readBytes(file).toString(charset)

    fun readLines(file: File, charset: Charset): List<String> = openReader(file, charset).use { it.readLines() }

    fun writeBytes(file: File, bytes: ByteArray) = openOutput(file, false).use { it.write(bytes) }

    fun writeText(file: File, text: String, charset: Charset) = writeBytes(file, text.toByteArray(charset))

    /** Copies [source] over [target]; an existing target is kept unless [overwrite]. */
    fun copyReplace(source: File, target: File, overwrite: Boolean): Boolean {
        if (!overwrite && existsAt(target)) return false
        openInput(source).use { input -> openOutput(target, false).use { input.copyTo(it) } }
        return true
    }

    fun moveFile(source: File, target: File): Boolean =
        if (inTree(source)) nativeRename(source.path, target.path) == 0 else source.renameTo(target)

    fun deleteFile(file: File): Boolean = if (inTree(file)) nativeRemove(file.path) == 0 else file.delete()

    /** Makes the folder and any missing parents; true when it exists after. */
    fun createDirectories(directory: File): Boolean {
        if (!inTree(directory)) return directory.mkdirs() || directory.isDirectory
        if (isDirectoryAt(directory)) return true
        directory.parentFile?.let { if (!createDirectories(it)) return false }
        return nativeMkdir(directory.path) == 0 || isDirectoryAt(directory)
    }
}
