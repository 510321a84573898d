/*
 * Builds the list of translatable text entries for a game module. Entries come either from the
 * module's own whitespace-delimited .txt data files or from pipe-separated .csv files in a
 * languages/<code> folder. loadModuleEntries is the entry point, and both of its paths then drop
 * text without letters or marked "{!}", keep the first entry for each key and sort by key. Every
 * lookup goes through findChildFile, so file names match without regard to case. Every reader
 * returns nothing for files above MAX_LANGUAGE_FILE_BYTES.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.util.Locale

object ModuleDataLoader {
    /**
     * Position in this list is the sort rank returned by csvFileOrder; names are lowercase, so
     * lookups must lowercase first.
     */
    val moduleCsvFiles = listOf(
        "factions.csv",
        "parties.csv",
        "troops.csv",
        "party_templates.csv",
        "item_kinds.csv",
        "item_modifiers.csv",
        "skills.csv",
        "skins.csv",
        "quests.csv",
        "info_pages.csv",
        "game_strings.csv",
        "quick_strings.csv",
        "game_menus.csv",
        "dialogs.csv"
    )

    val whitespacePattern = Regex("\\s+")

    // Known csv files keep their listed position, all others sort after them.
    fun csvFileOrder(name: String): Int {
        val lowered = name.lowercase(Locale.ROOT)
        val index = moduleCsvFiles.indexOf(lowered)
        // For example "Troops.csv" gives 2, and "extra.csv" gives 14, the list size, so it sorts
        // after every known file.
        return if (index < 0) moduleCsvFiles.size else index
    }

    /**
     * "module" always comes first. It is followed by lowercased, sorted subfolders of languages
     * that hold at least one usable csv and match the language code pattern.
     */
    fun listAvailableLanguages(moduleDir: File): List<String> {
        val base = listOf("module")
        val languagesDir = findChildFile(moduleDir, "languages")
        val languageFolders = languagesDir?.let { GameStorage.listChildren(it) }
            .orEmpty()
            .filter { GameStorage.isDirectoryAt(it) && listCsvFiles(it).isNotEmpty() }
            .map { it.name.lowercase(Locale.ROOT) }
            .filter { AiTranslator.languageCodePattern.containsMatchIn(it) }
        return base + languageFolders.sorted()
    }

    /**
     * The module's own data files count as English.
     */
    fun languageCode(source: String): String = if (source == "module") "en" else source

    fun loadModuleEntries(moduleDir: File, resolvedCharacterDataDir: File?, languageCode: String): List<TextEntry> {
        // Order of the addAll calls matters, because distinctBy below keeps the first entry seen
        // for each key.
        val localized = if (languageCode == "module") {
            buildList {
                val conversation = readNonEmptyLines(moduleDir, "conversation.txt")
                conversation?.let {
                    val rows = ArrayList<TextEntry>()
                    // keep the rows collected before a malformed record
                    try {
                        // The collector appends to rows as it goes, so rows added before an
                        // exception is thrown are still kept.
                        MenuDialogRowCollector(it, 1)(rows)
                    } catch (e: IndexOutOfBoundsException) {
                    } catch (e: NumberFormatException) {
                    }
                    addAll(rows)
                }
                val menus = readNonEmptyLines(moduleDir, "menus.txt")
                menus?.let {
                    val rows = ArrayList<TextEntry>()
                    // keep the rows collected before a malformed record
                    try {
                        MenuDialogRowCollector(it, 0)(rows)
                    } catch (e: IndexOutOfBoundsException) {
                    } catch (e: NumberFormatException) {
                    }
                    addAll(rows)
                }
                // For example, the record "trp_player Player Players ..." yields trp_player →
                // "Player" and trp_player_pl → "Players".
                addAll(loadTextEntries(moduleDir, "troops.txt", "troops.csv", "trp_", "" to 1, "_pl" to 2))
                addAll(loadTextEntries(moduleDir, "parties.txt", "parties.csv", "p_", "" to 1))
                addAll(loadTextEntries(moduleDir, "factions.txt", "factions.csv", "fac_", "" to 1))
                addAll(loadTextEntries(moduleDir, "item_kinds1.txt", "item_kinds.csv", "itm_", "" to 1, "_pl" to 2))
                addAll(loadTextEntries(moduleDir, "party_templates.txt", "party_templates.csv", "pt_", "" to 1))
                addAll(loadTextEntries(moduleDir, "quests.txt", "quests.csv", "qst_", "" to 1, "_text" to 3))
                addAll(loadTextEntries(moduleDir, "skills.txt", "skills.csv", "skl_", "" to 1, "_desc" to 4))
                addAll(loadTextEntries(moduleDir, "info_pages.txt", "info_pages.csv", "ip_", "" to 1, "_text" to 2))
                addAll(loadTextEntries(moduleDir, "strings.txt", "game_strings.csv", "str_", "" to 1))
                addAll(loadTextEntries(moduleDir, "quick_strings.txt", "quick_strings.csv", "qstr_", "" to 1))
                val skins = readNonEmptyLines(moduleDir, "skins.txt")
                if (skins != null) {
                    // skins holds whitespace tokens, not lines. Each token starting with
                    // "skinkey_" is a key, and its text is the token five places later; the bound
                    // check skips keys too close to the end.
                    val skinRecordIndexes = skins.indices.filter { index ->
                        skins[index].startsWith("skinkey_") && index + 5 < skins.size
                    }
                    addAll(skinRecordIndexes.map { index ->
                        createTextEntry("skins.csv", skins[index], skins[index + 5])
                    })
                }
                // The Data folder is used if it contains item_modifiers.txt; otherwise
                // resolvedCharacterDataDir is used, which may be null and then yields no entries.
                val itemDataDir = findChildFile(findChildFile(moduleDir, "Data"), "item_modifiers.txt")?.parentFile
                    ?: resolvedCharacterDataDir
                addAll(loadTextEntries(itemDataDir, "item_modifiers.txt", "item_modifiers.csv", "imod_", "" to 1))
            }
        } else {
            readCsvEntries(findLanguageFolder(moduleDir, languageCode))
        }
        // Entries are sorted by key with natural, case-insensitive order, for example str_2 before
        // str_10.
        return localized
            .filter { containsLetter(it.text) }
            .distinctBy { it.key }
            .sortedWith(NaturalCaseInsensitiveComparator { it.key })
    }

    // File names are matched without regard to case.
    fun findChildFile(dir: File?, name: String): File? {
        if (dir == null) return null
        // A directory that cannot be listed is treated like a missing one.
        val children = GameStorage.listChildren(dir) ?: return null
        return children.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    fun findLanguageFolder(moduleDir: File, languageCode: String): File? {
        val languagesDir = findChildFile(moduleDir, "languages")
        return findChildFile(languagesDir, languageCode)?.takeIf { GameStorage.isDirectoryAt(it) }
    }

    /**
     * This can return a path that does not exist yet. It reuses an existing languages folder of
     * any case, or else builds moduleDir/languages/<code>.
     */
    fun languageFolderFor(moduleDir: File, languageCode: String): File =
        findLanguageFolder(moduleDir, languageCode)
            ?: File(findChildFile(moduleDir, "languages") ?: File(moduleDir, "languages"), languageCode)

    fun loadTextEntries(
        dataDir: File?,
        fileName: String,
        sourceFileName: String,
        prefix: String,
        vararg suffixes: Pair<String, Int>
    ): List<TextEntry> {
        // A missing, non-file or oversized data file gives an empty list instead of an error.
        val file = findChildFile(dataDir, fileName)?.takeIf { GameStorage.isFileAt(it) && GameStorage.lengthOf(it) <= MAX_LANGUAGE_FILE_BYTES } ?: return emptyList()
        return GameStorage.readText(file, Charsets.UTF_8)
            .lineSequence()
            .flatMap { line ->
                // a record line starts with its identifier, followed by whitespace-separated fields
                val fields = line.trim().split(whitespacePattern)
                // A blank line splits to a single empty field, which fails the prefix test and is
                // skipped.
                val identifier = fields.first()
                if (!identifier.startsWith(prefix)) {
                    emptyList<TextEntry>()
                } else {
                    suffixes.mapNotNull { (suffix, fieldIndex) ->
                        fields.getOrNull(fieldIndex)?.let { text ->
                            createTextEntry(sourceFileName, identifier + suffix, text)
                        }
                    }
                }
            }
            .toList()
    }

    fun readCsvEntries(languageDir: File?): List<TextEntry> = listCsvFiles(languageDir)
        .flatMap { file ->
            readKeyValueLines(file).map { (key, value) -> TextEntry(file.name, key, value) }
        }

    fun listCsvFiles(languageDir: File?): List<File> = languageDir?.let { GameStorage.listChildren(it) }
        .orEmpty()
        .filter { GameStorage.isFileAt(it) && it.name.endsWith(".csv", ignoreCase = true) && !TranslationFiles.isIgnoredFile(it.name) }
        .sortedWith(NaturalCaseInsensitiveComparator(File::getName))

    /**
     * This returns null when the file is missing, not a file, or too large. The empty strings
     * removed here come from leading or trailing whitespace.
     */
    fun readNonEmptyLines(moduleDir: File?, fileName: String): List<String>? =
        findChildFile(moduleDir, fileName)
            ?.takeIf { GameStorage.isFileAt(it) && GameStorage.lengthOf(it) <= MAX_LANGUAGE_FILE_BYTES }
            ?.let { GameStorage.readText(it, Charsets.UTF_8).split(whitespacePattern) }
            ?.filter { it.isNotEmpty() }

    /**
     * Each record is one token, then a count n, then n tokens. For ["2","a","1","x","b","0"] with
     * countIndex 0, the position moves 1→2→4, then 5→6, and 6 is returned as the index after the
     * block. Malformed input throws IndexOutOfBoundsException or NumberFormatException.
     */
    fun skipRecordBlock(lines: List<String>, countIndex: Int): Int {
        var position = countIndex + 1
        repeat(lines[countIndex].toInt()) {
            position++
            position += 1 + lines[position].toInt()
        }
        return position
    }

    /**
     * Text prefixed with "{!}" is excluded even if it contains letters.
     */
    fun containsLetter(text: String): Boolean =
        !text.startsWith("{!}") && text.any(Char::isLetter)

    /**
     * The data files use underscores in place of spaces inside a single field.
     */
    fun createTextEntry(sourcePath: String, key: String, text: String): TextEntry =
        TextEntry(sourcePath, key, text.replace('_', ' '))

    /**
     * The size limit is checked here because callers pass files straight from listCsvFiles.
     */
    fun readKeyValueLines(file: File): List<Pair<String, String>> {
        if (GameStorage.lengthOf(file) > MAX_LANGUAGE_FILE_BYTES) {
            return emptyList()
        }
        return GameStorage.readText(file, Charsets.UTF_8)
            .removePrefix("\uFEFF")
            .lineSequence()
            .mapNotNull { line ->
                line.removeSuffix("\r")
                    .let { value ->
                        val separator = value.indexOf('|')
                        // This skips lines with no '|' and lines where '|' is the first character,
                        // since those have no key.
                        if (separator <= 0) return@mapNotNull null
                        val key = value.substring(0, separator).stripQuotes()
                        // The key is tested after unquoting, so a quoted empty key "" is also
                        // skipped.
                        if (key.isEmpty() || key == "lockitver") return@mapNotNull null
                        // Only the first '|' separates key from value, so "\"a\"|\"x|y\"" gives a
                        // → x|y.
                        key to value.substring(separator + 1).stripQuotes()
                    }
            }
            .toList()
    }

    /**
     * Only one enclosing pair is removed, and a lone quote character stays unchanged.
     */
    fun String.stripQuotes(): String =
        if (length >= 2 && startsWith('"') && endsWith('"')) substring(1, length - 1) else this

    /**
     * 67108864 bytes is 64 × 1024 × 1024, that is 64 MiB.
     */
    private const val MAX_LANGUAGE_FILE_BYTES = 67108864L
}
