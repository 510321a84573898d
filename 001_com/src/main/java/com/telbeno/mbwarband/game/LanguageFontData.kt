package com.telbeno.mbwarband.game

import java.io.File

/**
 * Chooses the font_data.xml and font.dds to use for one module in [language].
 */
internal class LanguageFontData(
    languageRoot: File?,
    private val moduleDir: File,
    private val language: String,
    /** When set, language files always count as present and no preferred module id is looked up. */
    private val strictMatch: Boolean,
    /** Optional fallback; while set, a language without a font_data.xml in the patch folder counts as present. */
    private val fallback: Pair<*, *>?,
) {
    private val mainDir = findChild(languageRoot, "main")
    private val patchDir = findChild(languageRoot, "patch")
    /** The main folder's font.dds, used as atlas when a module has none. */
    private val fontFile = resolvePath(mainDir, "Textures", "font.dds")
        ?.takeIf { GameStorage.isFileAt(it) }
    /**
     * Each table is read once per instance, though pickBestEntry scores it in both the filter and
     * the ranking.
     */
    private val codePointCache = HashMap<File, Set<Int>>()

    /** True if the module has language files to use for [language]. */
    val hasLanguageFiles: Boolean
        get() = when {
            // Order matters: strictMatch is checked before "en", so English counts as present
            // then. Otherwise "en" never looks at module files.
            strictMatch -> true
            language == "en" -> false
            findFontData(moduleDir) != null -> true
            resolvePath(moduleDir, "Textures", "font.dds")?.let { GameStorage.isFileAt(it) } == true -> true
            fallback != null -> resolvePath(patchDir, "Data", "languages", language, "font_data.xml")
                ?.let { GameStorage.isFileAt(it) } != true
            else -> false
        }

    /**
     * The entry to use: the one with [fallbackModuleId] among those whose table covers every needed
     * code point, else the first of those, else the entry covering the most.
     */
    fun pickBestEntry(fallbackModuleId: String?): AtlasEntry? {
        if (!hasLanguageFiles) return null
        val needed = collectGlyphChars()
        val all = fontEntries().toList()
        // With no needed characters every entry covers, since all() on an empty set is true.
        val covering = all.filter { needed.all(collectCodePoints(it.table)::contains) }
        if (!strictMatch && fallbackModuleId != null)
            covering.firstOrNull { it.id == fallbackModuleId }?.let { return it }
        // With no entries both branches give null. On a tie in the count, the first entry in
        // loader order wins.
        return covering.firstOrNull()
            ?: all.maxByOrNull { e -> collectCodePoints(e.table).count(needed::contains) }
    }

    /** The font pairs to choose from: this module's own first, then those of the other modules. */
    fun fontEntries(): Sequence<AtlasEntry> = sequence {
        val modules = resolvePath(patchDir, "Modules")?.let(GameStorage::listChildren).orEmpty()
            .filter { it.name != moduleDir.name }.sortedBy { it.name.lowercase() }
        for (dir in listOf(moduleDir) + modules)
            resolveFontPair(this@LanguageFontData, dir)?.let { (table, atlas) -> yield(AtlasEntry(table, atlas, dir.name)) }
    }

    /** Code points declared in a font_data file; files over 32 MiB count as empty. */
    fun collectCodePoints(file: File): Set<Int> = codePointCache.getOrPut(file) {
        // 32 MiB is 33,554,432 bytes. A larger table is cached as an empty set, so it covers no
        // code point and scores 0 in the fallback ranking.
        if (GameStorage.lengthOf(file) > 32L * 1024 * 1024) return@getOrPut emptySet()
        val m = codeAttrPattern.toPattern().matcher(GameStorage.readText(file, Charsets.UTF_8))
        val out = LinkedHashSet<Int>()
        // Group 1 always holds at least one character. "0x41" parses as hex to 65 and "65" as
        // decimal. Values that do not parse are dropped, and a code repeated in the file is kept
        // once.
        while (m.find()) m.group(1)!!.trim().let {
            if (it.startsWith("0x", ignoreCase = true)) it.drop(2).toIntOrNull(16)
            else it.toIntOrNull()
        }?.let(out::add)
        out
    }

    /** Maps the game paths of the module's font files to the chosen table and atlas. */
    fun buildFontPaths(entry: AtlasEntry): Map<String, String> {
        val id = moduleDir.name
        return mapOf(
            "Modules/$id/Data/languages/$language/font_data.xml" to entry.table.absolutePath,
            "Modules/$id/Data/font_data.xml" to entry.table.absolutePath,
            "Modules/$id/Textures/font.dds" to entry.atlas.absolutePath,
            "Textures/languages/$language/font.dds" to entry.atlas.absolutePath,
        )
    }

    /** Non-ASCII letters and digits in the language's CSV files under the main, patch and module folders. */
    private fun collectGlyphChars(): HashSet<Int> {
        val chars = HashSet<Int>()
        for (dir in listOf(mainDir, patchDir, moduleDir)) {
            val textDir = resolvePath(dir, "languages", language)
            val files = (textDir?.let(GameStorage::listChildren) ?: emptyArray())
                .filter { GameStorage.isFileAt(it) && it.name.endsWith(".csv", ignoreCase = true) }
                .filter { !TranslationFiles.isIgnoredFile(it.name) && GameStorage.lengthOf(it) <= 32L * 1024 * 1024 }
            for (file in files) {
                // Only the text after the first '|' of each line counts.
                for (line in GameStorage.readBytes(file).toString(Charsets.UTF_8).lines())
                    // Lines without '|' add nothing. Iterating code points counts a character
                    // outside the BMP once, and ch > 127 drops ASCII.
                    for (ch in line.substringAfter('|', "").codePoints().iterator())
                        if (ch > 127 && Character.isLetterOrDigit(ch)) chars.add(ch)
            }
        }
        return chars
    }

    /** The font_data.xml for this module: chosen language, then the module's own default. */
    private fun findFontData(moduleDir: File?): File? =
        sequenceOf(
            resolvePath(moduleDir, "Data", "languages", language, "font_data.xml"),
            resolvePath(moduleDir, "Data", "font_data.xml"),
        ).firstOrNull { it != null && GameStorage.isFileAt(it) }

    companion object {
        /** Captures the value of a code attribute in any tag. */
        private val codeAttrPattern =
            Regex("<[A-Za-z][\\w.-]*\\s[^>]*?\\bcode\\s*=\\s*[\"']([^\"']+)[\"']")

        /** A module's font_data.xml and its font.dds, falling back to the main folder's font.dds. */
        fun resolveFontPair(fontData: LanguageFontData, moduleDir: File): Pair<File, File>? {
            val table = fontData.findFontData(moduleDir) ?: return null
            // Null when neither the module nor the main folder has a font.dds.
            val atlas = resolvePath(moduleDir, "Textures", "font.dds")
                ?.takeIf { GameStorage.isFileAt(it) } ?: fontData.fontFile ?: return null
            return table to atlas
        }

        /** Child lookup: the exact name first, then any child whose name matches ignoring case. */
        fun findChild(dir: File?, name: String): File? {
            if (dir == null) return null
            // The folder is listed only when the exact name misses. Among case variants, the first
            // in listing order wins.
            File(dir, name).takeIf(GameStorage::existsAt)?.let { return it }
            return GameStorage.listChildren(dir)?.firstOrNull { it.name.equals(name, ignoreCase = true) }
        }

        /** Resolves a chain of names under [root], case-insensitively at each step. */
        fun resolvePath(root: File?, vararg names: String): File? =
            names.fold(root) { dir, name -> findChild(dir, name) }
    }
}
