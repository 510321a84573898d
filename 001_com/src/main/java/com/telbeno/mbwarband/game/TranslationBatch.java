/*
 * Groups a directory with its list of text entries, an insertion-ordered map of options and an
 * enabled flag in final fields; the constructor keeps the given references without copying them.
 */
package com.telbeno.mbwarband.game;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public final class TranslationBatch {
    public final File directory;
    public final List<TextEntry> entries;
    public final LinkedHashMap<String, String> options;
    public final boolean enabled;

    public TranslationBatch(File directory, List<TextEntry> entries, LinkedHashMap<String, String> options, boolean enabled) {
        this.directory = directory;
        this.entries = entries;
        this.options = options;
        this.enabled = enabled;
    }
}
