package com.telbeno.mbwarband.game

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Launcher languages. Each one lives in `<game folder>/languages/<code>/launcher.csv`,
 * whose `l10n_languageName|<name>` line holds the language's display name.
 */
object LanguageRegistry {
    /** A language code: two or three lowercase letters, optionally followed by `-` and two more. */
    val languageCodePattern = Regex("[a-z]{2,3}(?:-[a-z]{2})?")

    /**
     * The launcher's English texts, as the page sends them. Volatile so a new map assigned on one
     * thread is seen by readers on others.
     */
    @Volatile
    var sourceTexts: Map<String, String> = emptyMap()

    /** The launcher texts in [code]: the English source, overlaid with the language's translation. */
    fun textsFor(context: Context, code: String): Map<String, String> =
        if (code == "en" || !hasLauncherTranslation(context, code)) sourceTexts
        else sourceTexts + readLauncherTranslation(context, code)

    /**
     * Validates [code] and [displayName]. When [writeLauncher] is set, writes the name as the
     * `l10n_languageName` line of the language's `launcher.csv`, keeping its other entries.
     * When [patchDirectory] is given, makes sure `languages/<code>` exists inside it.
     */
    fun writeLanguage(
        context: Context,
        code: String,
        displayName: String,
        writeLauncher: Boolean,
        patchDirectory: File?
    ) {
        // Root locale keeps lowercasing the same on every device; " EN " becomes "en" and then
        // passes the pattern.
        val normalized = code.trim().lowercase(Locale.ROOT)
        require(languageCodePattern.matches(normalized)) { "invalid language code '$code'" }
        val name = displayName.trim()
        // A '|' would split key and value, and a line break would split the line, so both are
        // rejected.
        require(name.isNotEmpty() &&
                name.length <= 40 &&
                name.none { it == '|' || it == '\n' || it == '\r' }
        ) { "invalid language name" }

        if (writeLauncher) {
            val file = launcherCsvFile(context, normalized)
            val directory = file.parentFile
            // Checked before any write, so a missing directory fails here rather than in the temp
            // write.
            check(
                directory != null &&
                        (GameStorage.isDirectoryAt(directory) || GameStorage.createDirectories(directory))) {
                "could not create languages/$normalized"
            }

            // Keep every existing entry except the old name line.
            val entries = if (GameStorage.isFileAt(file))
                // Dropping the old name line keeps only the single name line written first below.
                ModuleDataLoader.readKeyValueLines(file).filter { (key) -> key != "l10n_languageName" }
            else emptyList()
            val out = StringBuilder()
            out.append("l10n_languageName|").append(name).append('\n')
            for ((key, data) in entries) {
                out.append(key).append('|')
                // A value that both starts and ends with a quote gets one more pair, so "a" is
                // written as ""a"".
                if (data.length >= 2 && data.startsWith('"') && data.endsWith('"'))
                    out.append("\"")
                    .append(data)
                    .append("\"")
                else out.append(data)
                out.append('\n')
            }
            val csv = out.toString()
            // Writing to a temp file first leaves the existing launcher.csv untouched if the write
            // throws.
            val temp = File(file.path + ".tmp")
            temp.writeText(csv)
            check(GameStorage.moveFile(temp, file)) { "could not write ${file.name}" }
        }

        // patch/languages/<code>: an existing matching directory is reused,
        // otherwise it is created.
        if (patchDirectory != null) {
            // An existing "languages" folder in any casing is reused; otherwise the plain name is
            // used.
            val languagesRoot =
                GameStorage.listChildren(patchDirectory)?.firstOrNull {
                    GameStorage.isDirectoryAt(it) &&
                    it.name.equals("languages", ignoreCase = true)
                } ?: File(patchDirectory, "languages")
            // An existing code folder in another casing, such as "EN" for "en", is kept and no new
            // one is made.
            GameStorage.listChildren(languagesRoot)
                ?.firstOrNull { GameStorage.isDirectoryAt(it) && it.name.equals(normalized, ignoreCase = true) }
                ?: check(GameStorage.createDirectories(File(languagesRoot, normalized))) {
                    "could not create patch/languages/$normalized"
                }
        }
    }

    // ------------------------------------------------------------------
    // Launcher translation
    // ------------------------------------------------------------------

    /** `<game folder>/languages/<code>/launcher.csv`. Only builds the path; touches no file. */
    fun launcherCsvFile(context: Context, code: String): File =
        File(
            File(
                File(GameStorage.resolveGameFolder(context), "languages"), code
            ), "launcher.csv")

    /** Whether [code] is a valid language code that has at least one `launcher.csv`. */
    fun hasLauncherTranslation(context: Context, code: String): Boolean =
        languageCodePattern.matches(
            code) &&
        TranslationFiles.findLanguageFiles(
            context, code, "launcher.csv").isNotEmpty()

    /** The languages found in the language directories that have a launcher translation. */
    fun listLanguages(context: Context): List<LauncherLanguage> =
        TranslationFiles.getLanguageDirs(
            context)
            .flatMap { dir ->
                (GameStorage.listChildren(dir) ?: emptyArray()).asList()
            }
            .map { dir -> dir.name }
            .filter { code -> languageCodePattern.matches(code) }
            .distinct()
            .filter { code -> hasLauncherTranslation(context, code) }
            .map { code ->
                val entries = readLauncherTranslation(context, code)
                // A file without a name line gives an empty name instead of failing.
                val name = entries["l10n_languageName"] ?: ""

                // A language is "edited" when it carries any translation key
                // beyond the lone l10n_languageName pair.
                val isEdited = entries.keys.any { k -> k != "l10n_languageName" }
                LauncherLanguage(code, name, isEdited)
            }
            .sortedWith(SortComparator(10))

    /** Read [code]'s launcher translation. Throws for a code with no launcher file. */
    fun readLauncherTranslation(context: Context, code: String): Map<String, String> {
        // Throws IllegalArgumentException for an invalid code or one with no launcher.csv.
        require(hasLauncherTranslation(context, code)) {
            "no launcher translation for '$code'"
        }
        return TranslationFiles.loadTranslations(
            context, code, "launcher.csv")
    }
}
