/*
 * Value pairing a document Uri with an ordered list of part strings, equal when both match.
 */
package com.telbeno.mbwarband.game;

import android.net.Uri;

import java.util.ArrayList;

// A save document's URI and its parts.
public final class TreeSaveDocument {
    public final Uri uri;
    /**
     * Stored by reference and compared in order, so the same parts in a different order make the
     * documents unequal.
     */
    public final ArrayList<String> parts;

    public TreeSaveDocument(Uri uri, ArrayList<String> parts) {
        this.uri = uri;
        this.parts = parts;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TreeSaveDocument)) {
            return false;
        }
        TreeSaveDocument treeSaveDocument = (TreeSaveDocument) obj;
        if (!this.uri.equals(treeSaveDocument.uri)) {
            return false;
        }
        return this.parts.equals(treeSaveDocument.parts);
    }

    public int hashCode() {
        // 31-multiplier combination of the uri and parts hashes. Both must be non-null.
        return ((this.uri.hashCode() * 31) + this.parts.hashCode());
    }

    public String toString() {
        return "TreeSaveDocument(uri=" + this.uri + ", parts=" + this.parts + ")";
    }
}
