/*
 * Writes bytes to a file by first writing a sibling file with a ".writing" suffix and then
 * renaming it over the target. If the file already holds exactly these bytes, nothing is written.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

public abstract class AtomicFiles {
    /**
     * ISO-8859-1 maps each of the 256 byte values to exactly one char, so text converted to bytes
     * and back keeps its values.
     */
    public static final Charset CHARSET = Charsets.ISO_8859_1;

    public static void writeBytesAtomically(File file, byte[] bytes) throws IOException {
        // The length is compared first, so the file is only read in full when the sizes already
        // match. An identical file returns early, which leaves its contents and timestamp
        // untouched.
        if (file.isFile() && file.length() == bytes.length && Arrays.equals(FilesKt.readBytes(file), bytes)) {
            return;
        }
        File parentFile = file.getParentFile();
        // Throws when the target has no parent, or when the parent is not a directory and cannot
        // be created.
        if (parentFile == null || !parentFile.isDirectory() && !parentFile.mkdirs()) {
            throw new IllegalStateException("could not create preview directory");
        }
        // write beside the target first, then move it into place
        File tmpFile = new File(file.getParentFile(), StringHelper.concat(file.getName(), ".writing"));
        FilesKt.writeBytes(tmpFile, bytes);
        // On a failed rename the temporary file is deleted before throwing, so no ".writing" file
        // is left behind.
        if (!tmpFile.renameTo(file)) {
            tmpFile.delete();
            throw new IllegalStateException("could not replace " + file);
        }
    }
}
