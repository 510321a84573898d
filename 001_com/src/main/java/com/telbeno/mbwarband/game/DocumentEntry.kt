package com.telbeno.mbwarband.game

import android.net.Uri

// Document in a document tree and whether it is a directory.
internal data class DocumentEntry(val uri: Uri, val directory: Boolean) {
    /**
     * Labelled "TreeDocument" rather than the class name; shows only the uri and the directory
     * flag.
     */
    override fun toString(): String = "TreeDocument(uri=$uri, directory=$directory)"
}
