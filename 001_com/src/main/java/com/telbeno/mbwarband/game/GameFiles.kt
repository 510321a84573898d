@file:JvmName("GameFiles")

package com.telbeno.mbwarband.game

import android.content.ContentResolver
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.system.OsConstants.EACCES
import android.system.OsConstants.EEXIST
import android.system.OsConstants.EISDIR
import android.system.OsConstants.ENOENT
import android.system.OsConstants.ENOTEMPTY
import android.system.OsConstants.EXDEV
import android.system.OsConstants.O_ACCMODE
import android.system.OsConstants.O_APPEND
import android.system.OsConstants.O_CREAT
import android.system.OsConstants.O_EXCL
import android.system.OsConstants.O_RDONLY
import android.system.OsConstants.O_TRUNC
import android.system.OsConstants.O_WRONLY
import java.io.File
import java.io.FileNotFoundException

/**
 * Lists children by display name with "/" appended to directories; null when the query fails or
 * returns no cursor, which callers treat differently from an empty list.
 */
private fun Uri.listChildren(): List<String>? = runCatching {
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(
        this, DocumentsContract.getDocumentId(this)
    )
    resolver.query(
        children,
        arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE),
        null, null, null
    )?.use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                val name = cursor.getString(0)
                val isDir = cursor.getString(1) == DocumentsContract.Document.MIME_TYPE_DIR
                add(name + if (isDir) "/" else "")
            }
        }
    }
}.getOrNull()

/**
 * Null when the document is missing or the query fails or returns no row, so a null result doubles
 * as the existence check used throughout.
 */
private fun Uri.queryInfo(): FileStamp? = runCatching {
    resolver.query(
        this,
        arrayOf(
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        ),
        null, null, null
    ).use { cursor ->
        if (cursor == null || !cursor.moveToFirst()) {
            null
        } else {
            // Argument order is directory flag, COLUMN_LAST_MODIFIED, COLUMN_SIZE, unlike the
            // projection order above.
            FileStamp(
                cursor.getString(0) == DocumentsContract.Document.MIME_TYPE_DIR,
                cursor.getLong(2),
                cursor.getLong(1)
            )
        }
    }
}.getOrNull()

/**
 * Drops the volume prefix and keeps the last segment, e.g. "primary:games/a.sav" gives "a.sav";
 * used as the name when creating and renaming.
 */
private fun Uri.getDisplayName(): String {
    val id = DocumentsContract.getDocumentId(this)
    return id.substringAfter(':').substringAfterLast('/')
}

/**
 * Root first, then each alias key and value, e.g. root "/r" with alias "/x" → "/r/y" gives ["/r",
 * "/x", "/r/y"].
 */
fun getRoots(): Array<String> {
    val row = session ?: return emptyArray()
    val roots = listOf(row.root)
    val scratch = roots + row.aliases.flatMap { listOf(it.key, it.value) }
    return scratch.toTypedArray()
}

/**
 * Any mode but "r" first creates a missing document as a plain file, so write opens can create
 * files while a missing file opened with "r" fails.
 */
@Throws(FileNotFoundException::class)
private fun Uri.openFile(mode: String): ParcelFileDescriptor {
    if (mode != "r" && queryInfo() == null) {
        createDocument(false)
    }
    return resolver.openFileDescriptor(this, mode) ?: throw FileNotFoundException(toString())
}

/**
 * Volatile so a session set on one thread is seen by calls on others; the resolver getter below
 * throws while it is null.
 */
@JvmField
@Volatile
var session: DocumentTree? = null
private val resolver: ContentResolver get() = checkNotNull(session).resolver

/**
 * Returns false for the tree root or on failure; if the provider returns a URI other than this
 * one, that document is deleted and false returned, so only an exact-name creation counts.
 */
private fun Uri.createDocument(isDir: Boolean): Boolean {
    val parent = getParentUri() ?: return false
    val mimeType = if (isDir) DocumentsContract.Document.MIME_TYPE_DIR
    else "application/octet-stream"
    val created = runCatching {
        DocumentsContract.createDocument(resolver, parent, mimeType, getDisplayName())
    }.getOrNull()
    return if (created == null) false
    else if (created == this) true
    else {
        runCatching { DocumentsContract.deleteDocument(resolver, created) }
        false
    }
}

private fun Uri.deleteDocument(): Boolean {
    val stamp = queryInfo() ?: return false
    // A failed listing (null) counts as non-empty, so only a directory listed as empty is deleted.
    if (stamp.isDirectory && listChildren()?.isNotEmpty() != false) {
        return false
    }
    return runCatching {
        DocumentsContract.deleteDocument(resolver, this)
    }.getOrDefault(false)
}

private fun Uri.getParentUri(): Uri? {
    val docId = DocumentsContract.getDocumentId(this)
    val rootId = DocumentsContract.getTreeDocumentId(this)
    if (docId == rootId) return null
    // Parent of "vol:a/b" is "vol:a"; parent of "vol:a" is the volume root "vol:".
    val newDocId = when {
        '/' in docId -> docId.substringBeforeLast('/')
        else -> docId.substringBefore(':') + ":"
    }
    return DocumentsContract.buildDocumentUriUsingTree(this, newDocId)
}

/**
 * An existing file at dest is deleted first and an existing directory fails; the source is then
 * moved if parents differ and renamed if names differ, succeeding only when the final URI equals
 * dest.
 */
private fun Uri.moveOrRename(dest: Uri): Boolean {
    if (this == dest) {
        return queryInfo() != null
    }
    val stamp = dest.queryInfo()
    if (stamp != null) {
        if (stamp.isDirectory) {
            return false
        }
        if (!dest.deleteDocument()) {
            return false
        }
    }
    val srcParent = getParentUri() ?: return false
    val dstParent = dest.getParentUri() ?: return false
    return runCatching {
        val moved = if (srcParent == dstParent) this else {
            // This return leaves moveOrRename itself, since runCatching is inline.
            DocumentsContract.moveDocument(resolver, this, srcParent, dstParent) ?: return false
        }
        val renamed = if (moved.getDisplayName() == dest.getDisplayName()) moved else {
            DocumentsContract.renameDocument(resolver, moved, dest.getDisplayName()) ?: return false
        }
        return renamed == dest
    }.getOrDefault(false)
}

/** Maps a path under the storage root, after applying path aliases, to a document in the granted tree. */
fun toDocumentUri(file: File): Uri? {
    val tree = session ?: return null
    // normalize resolves "." and ".." segments before the alias and root prefix checks.
    var path = File(file.absolutePath).normalize().path
    // Only the first alias matching whole segments applies, e.g. alias "/a" → "/r/b" turns
    // "/a/c.txt" into "/r/b/c.txt" but leaves "/ab" alone.
    tree.aliases.entries.firstOrNull { path == it.key || path.startsWith(it.key + "/") }?.let {
        path = it.value + path.substring(it.key.length)
    }
    val relPath = if (path == tree.root) {
        ""
    } else {
        if (!path.startsWith(tree.root + "/")) {
            return null
        }
        path.substring(tree.root.length + 1)
    }
    val docId = DocumentsContract.getTreeDocumentId(tree.treeUri)
    // A volume-root id such as "primary:" takes the relative path directly ("primary:x/y"); other
    // ids get a slash ("primary:Games/x/y").
    val childId = if (relPath.isEmpty()) docId
    else if (docId.endsWith(':')) {
        docId + relPath
    } else {
        "$docId/$relPath"
    }
    return DocumentsContract.buildDocumentUriUsingTree(tree.treeUri, childId)
}

fun nativeList(path: String): Array<String>? {
    val uri = toDocumentUri(File(path)) ?: return null
    return uri.listChildren()?.toTypedArray()
}

/**
 * On success returns a detached descriptor that the caller then owns and must close.
 */
fun nativeOpen(
    path: String,
    javaFlags: Int,
): Int {
    val uri = toDocumentUri(File(path)) ?: return -ENOENT
    val acc = javaFlags and O_ACCMODE
    val creat = javaFlags and O_CREAT != 0
    val stamp = uri.queryInfo()
    // Checks run in order: missing without O_CREAT, O_CREAT|O_EXCL on an existing document, then
    // any directory, even when opened read-only.
    return if (stamp == null && !creat) {
        -ENOENT
    } else if (stamp != null && creat && (javaFlags and O_EXCL) != 0) {
        -EEXIST
    } else if (stamp?.isDirectory == true) {
        -EISDIR
    }
    else {
        // O_RDONLY maps to "r" whatever else is set, so a read-only create of a missing file ends
        // in -ENOENT; O_APPEND wins over O_TRUNC, and O_WRONLY alone opens as "rw".
        val mode = if (acc == O_RDONLY) "r"
        else if ((javaFlags and O_APPEND) != 0) {
            "wa"
        } else if ((javaFlags and O_TRUNC) != 0) {
            if (acc == O_WRONLY) "wt" else "rwt"
        } else {
            "rw"
        }
        // Failure gives -ENOENT if the document did not exist beforehand, else -EACCES.
        runCatching { uri.openFile(mode).detachFd() }.getOrElse {
            if (stamp == null) {
                -ENOENT
            } else {
                -EACCES
            }
        }
    }
}

fun nativeRemove(path: String): Int {
    val uri = toDocumentUri(File(path)) ?: return -ENOENT
    val stamp = uri.queryInfo() ?: return -ENOENT
    return if (stamp.isDirectory) {
        val list = uri.listChildren()
        // A directory that cannot be listed is reported as not empty.
        if (list == null || !list.isEmpty()) {
            -ENOTEMPTY
        } else if(uri.deleteDocument()) 0 else -EACCES
    } else {
        if(uri.deleteDocument()) 0 else -EACCES
    }
}

/**
 * A path outside the tree on either side yields -EXDEV, as for a rename across devices.
 */
fun nativeRename(
    from: String,
    to: String,
): Int {
    val uri = toDocumentUri(File(from)) ?: return -EXDEV
    val dest = toDocumentUri(File(to)) ?: return -EXDEV
    return when (uri.queryInfo()) {
        null -> -ENOENT
        else -> if (uri.moveOrRename(dest)) 0 else -EACCES
    }
}

/**
 * Creates one directory; an existing file or directory gives -EEXIST and any failed creation
 * -ENOENT.
 */
fun nativeMkdir(path: String): Int {
    val uri = toDocumentUri(File(path))
    return when {
        uri == null -> -ENOENT
        uri.queryInfo() == null -> {
            if (uri.createDocument(true)) 0 else -ENOENT
        }
        else -> -EEXIST
    }
}
