/*
 * Builds the batches of text for an AI translation of one module, and reports, starts, stops and
 * packs that work. loadModuleData gathers up to four TranslationBatch objects, each pairing source
 * entries with the translations already on disk. view counts those batches for display, and start
 * hands them to an LlmTranslator on a background thread. Only one run exists at a time across all
 * instances: start checks and publishes translationProgress inside a lock on the companion, and
 * stop signals the translator kept in the companion's fields. zip collects the module's CSV files
 * for the language into one archive.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * AI translation of one module (GameManager.translation): the view of its progress, and the
 * translation job that LlmTranslator runs on its own thread (TaskRunner kind 0).
 */
class AiTranslator(
    val context: Context,
    val config: InstalledGameModule,
    val group: ModuleLocalization,
    file: File,
) {
    val modDir: File = File(config.canonicalPath)
    /**
     * Looked up under the patch child of file and may be null; loadModuleData passes it to
     * loadModuleEntries as it is.
     */
    val dataDir: File? = ModuleDataLoader.findChildFile(
        ModuleDataLoader.findChildFile(file, "patch"),
        "Data"
    )
    /**
     * Also looked up under patch; when it is null, loadModuleData builds no patch batch.
     */
    val languagesDir: File? = ModuleDataLoader.findChildFile(
        ModuleDataLoader.findChildFile(file, "patch"),
        "languages"
    )

    /**
     * Stats file of a run, one per module folder name and language under app storage; start
     * creates its folder.
     */
    fun jsonFile(language: String) = File(
        context.filesDir,
        "localization/ai/${modDir.name}/$language.json"
    )

    /**
     * Glossary file beside the stats file; the lines already in it count as known term
     * translations.
     */
    fun termsFile(language: String) = File(
        context.filesDir,
        "localization/ai/${modDir.name}/$language.terms"
    )

    fun view(
        preferredSource: String?,
        targetLanguage: String,
        includeLauncher: Boolean,
        dropUntranslated: Boolean,
    ): AiTranslationView {
        if (!languageCodePattern.matches(targetLanguage)) {
            throw IllegalArgumentException("the target language code is not valid")
        }
        val langs = ModuleDataLoader.listAvailableLanguages(modDir)
        // A translation that is still running for this module is shown as it is
        val current = translationProgress?.takeIf { it.running && it.moduleId == config.id }
        // With nothing running here, the figures are rebuilt from disk. For example, a preferred
        // source the module lacks falls back to the source in the stats file, then to "module".
        val progress = current ?: run {
            val stats = GameStorage.readStats(jsonFile(targetLanguage))
            val src = listOfNotNull(preferredSource, stats.source).firstOrNull { it in langs } ?: "module"
            // The counts come from the same loadModuleData that start uses, so they match what a
            // run with these options would process.
            val specs = loadModuleData(src, targetLanguage, includeLauncher, dropUntranslated)
            AiTranslationProgress(
                config.id,
                src,
                targetLanguage,
                specs.sumOf { it.entries.size },
                countTranslated(specs),
                false,
                null,
                stats.copy(source = src)
            )
        }
        val settings = GameStorage.loadAiSettings(context)
        return AiTranslationView(settings, ArrayList(langs), progress)
    }

    fun loadModuleData(
        source: String,
        targetLanguage: String,
        includeLauncher: Boolean,
        dropUntranslated: Boolean,
    ): ArrayList<TranslationBatch> {
        // Source "module" selects the module's own text; only then are the terms and patch batches
        // kept.
        val moduleEntries = ModuleDataLoader.loadModuleEntries(modDir, dataDir, source)
        val isModule = source == "module"

        // Launcher strings that contain a letter and fit on one line
        val launcherEntries = if (includeLauncher) {
            // l10n_languageName is never offered for translation.
            LanguageRegistry.sourceTexts.entries
                .filter { (key, value) -> key != "l10n_languageName" && value.any { ch -> ch.isLetter() } && '\n' !in value }
                .sortedWith(SortComparator(0))
                .map { (key, value) -> TextEntry("launcher.csv", key, value) }
        } else {
            emptyList()
        }

        val termsFile = termsFile(targetLanguage)
        // Faction texts of at most 40 characters without '{' join the glossary, trimmed.
        val factionNames = moduleEntries
            .filter { it.label.equals("factions.csv", true) && it.text.length <= 40 && '{' !in it.text }
            .map { it.text.trim() }
        // modTerms are added only with launcher strings. distinct is case-sensitive, so "Lord" and
        // "lord" both stay, while a faction named "castle" adds nothing new.
        val allTerms = (gameTerms + factionNames + if (launcherEntries.isEmpty()) emptyList() else modTerms).distinct()

        // Each term is both the key and the source text of its entry.
        val terms = allTerms.map { term -> TextEntry("terms.csv", term, term) }
        val termsSpec = TranslationBatch(termsFile, terms, readCsvMap(termsFile), false).takeIf { isModule }

        // Launcher translations go to languages/<target> in the game folder, outside the module.
        val launcherFile = File(File(GameStorage.resolveGameFolder(context), "languages"), targetLanguage)
        val launcherSpec = TranslationBatch(launcherFile, launcherEntries, readCsvMap(launcherFile), true)
            .takeIf { launcherEntries.isNotEmpty() }

        var patchSpec: TranslationBatch? = null
        val patchLanguages = languagesDir
        if (isModule && patchLanguages != null) {
            // Prefers an existing directory with the code's name; otherwise it uses a File of that
            // name that may not exist yet.
            val vanillaFile = ModuleDataLoader.findChildFile(patchLanguages, targetLanguage)
                ?.takeIf { GameStorage.isDirectoryAt(it) } ?: File(patchLanguages, targetLanguage)
            // The files the module's fixes (AI translations among them) recorded for the language
            val trusted = group.listEntries().filter { it.owner.language == targetLanguage }
                .flatMap { entry -> entry.items.map { it.path } }.toSet()
            // Offered only while every CSV file of the patch language is in the registry's set
            if (ModuleDataLoader.listCsvFiles(vanillaFile).all { file -> file.absolutePath in trusted }) {
                // Source lines come from the patch's "en" entries that contain a letter, keeping
                // the first entry for each key.
                val langKeys = ModuleDataLoader.readCsvEntries(ModuleDataLoader.findChildFile(patchLanguages, "en"))
                    .filter { entry -> ModuleDataLoader.containsLetter(entry.text) }
                    .distinctBy { it.key }
                patchSpec = TranslationBatch(vanillaFile, langKeys, readCsvMap(vanillaFile), true)
                    .takeIf { langKeys.isNotEmpty() }
            }
        }

        // The module batch is written to languageFolderFor, while its known translations are read
        // from findLanguageFolder.
        val moduleLangFile = ModuleDataLoader.languageFolderFor(modDir, targetLanguage)
        val dataEntries = readCsvMap(ModuleDataLoader.findLanguageFolder(modDir, targetLanguage))
        // Removing a line that TranslationChecks calls untranslated makes it count as open, so the
        // run translates it again.
        if (dropUntranslated) {
            for (entry in moduleEntries) {
                val str = dataEntries[entry.key]
                if (str != null && TranslationChecks.isUntranslated(entry.key, entry.text, str, targetLanguage)) {
                    dataEntries.remove(entry.key)
                }
            }
        }

        // Order is terms, launcher, patch, module; missing batches drop out, so the module batch
        // is always present and always last.
        return arrayOf(termsSpec, launcherSpec, patchSpec, TranslationBatch(moduleLangFile, moduleEntries, dataEntries, true))
            .filterNotNullTo(ArrayList())
    }

    /**
     * Starts translating the module from [source] into [targetLanguage] on a thread of its own;
     * lines already translated are kept, so a stopped run resumes where it ended.
     */
    fun start(
        source: String,
        targetLanguage: String,
        includeLauncher: Boolean,
        dropUntranslated: Boolean,
        settings: AiTranslationSettings,
    ): AiTranslationView {
        if (!languageCodePattern.matches(targetLanguage)) {
            throw IllegalArgumentException("the target language code is not valid")
        }
        val langs = ModuleDataLoader.listAvailableLanguages(modDir)
        // The running check and the publishing of the new progress share one lock on the
        // companion, so two concurrent starts cannot both pass the check.
        synchronized(Companion) {
            check(translationProgress?.running != true) { "a translation is already running" }
            val specs = loadModuleData(source, targetLanguage, includeLauncher, dropUntranslated)
            val statsFile = jsonFile(targetLanguage).also { it.parentFile?.mkdirs() }
            // Other stats fields are kept, while source, error and local mode are set for this
            // run.
            val stats = GameStorage.readStats(statsFile).copy(source = source, error = null, local = settings.local)
            val progress = AiTranslationProgress(config.id, source, targetLanguage,
                specs.sumOf { it.entries.size }, countTranslated(specs), true, null, stats)
            val translator = LlmTranslator(settings, progress, specs, statsFile, ModActionFunction(this, targetLanguage, 0))
            // Progress and translator are published before the thread starts, so a view or stop
            // made right after start sees this run.
            translationProgress = progress
            active = translator
            // A daemon thread does not keep the process alive on its own.
            worker = Thread(TaskRunner(0, translator), "ai-translation").apply { isDaemon = true; start() }
            return AiTranslationView(settings, ArrayList(langs), progress)
        }
    }

    /** Stops this module's running translation into [targetLanguage], ending its request at once. */
    fun stop(targetLanguage: String): AiTranslationView {
        val translator = active
        val running = translationProgress
        // Only a run of this module and this language is stopped; otherwise the current view is
        // returned untouched.
        if (translator != null && running != null && running.moduleId == config.id && running.target == targetLanguage) {
            translator.stopRequested.set(true)
            // Disconnecting breaks a request blocked on the network instead of waiting for the
            // stop flag to be read.
            translator.connection?.disconnect()
            // Waits at most 10 seconds, then returns the view whatever state the thread is in.
            worker?.join(10_000)
        }
        return view(null, targetLanguage, false, false)
    }

    /** Packs the module's csv files in [targetLanguage] into a zip in the cache; returns its path. */
    fun zip(targetLanguage: String): String {
        if (!languageCodePattern.matches(targetLanguage)) {
            throw IllegalArgumentException("the target language code is not valid")
        }
        // Only CSV files listed in the module's language folder are packed; having none is an
        // error.
        val files = ModuleDataLoader.listCsvFiles(ModuleDataLoader.findLanguageFolder(modDir, targetLanguage))
        require(files.isNotEmpty()) { "there is no translation to pack" }
        // One archive per module and language, overwritten on each call.
        val zip = File(context.cacheDir, "ai-translation/${modDir.name}-$targetLanguage.zip")
        zip.parentFile?.mkdirs()
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            for (file in files) {
                out.putNextEntry(ZipEntry(targetLanguage + "/" + file.name))
                GameStorage.openInput(file).use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip.path
    }

    companion object {
        /** The translator and thread of the running translation, for stop. */
        @Volatile
        private var active: LlmTranslator? = null

        @Volatile
        private var worker: Thread? = null

        /**
         * Accepts two or three lowercase letters with an optional two-letter region, e.g. "pt-br"
         * but not "pt_BR" or "PT".
         */
        @JvmField
        val languageCodePattern: Regex = Regex("[a-z]{2,3}(?:-[a-z]{2})?")

        /**
         * Always part of the glossary batch, together with any short faction names.
         */
        @JvmField
        val gameTerms: List<String> = listOf(
            "King", "Queen", "Prince", "Princess", "Count",
            "Lord", "Lady", "lord", "lady", "vassal",
            "fief", "liege", "kingdom", "faction", "marshal",
            "claimant", "castle", "town", "village", "village elder",
            "guild master", "merchant", "tavern", "tavernkeeper", "companion",
            "renown", "honor", "right to rule", "relation", "controversy",
            "denars", "party", "army", "troops", "prisoner",
            "ransom", "bandit", "deserter", "caravan", "patrol",
            "war party", "siege", "battle", "feast", "war",
            "peace", "truce", "quest", "tournament", "arena",
            "garrison", "hideout", "morale", "skill", "attribute",
            "proficiency", "inventory", "horse"
        )

        /**
         * Glossary extras, used only when launcher strings are included.
         */
        @JvmField
        val modTerms: List<String> = listOf(
            "mod", "engine mods", "module", "game folder", "texture",
            "savedata", "translation", "patch"
        )

        // Number of entries that already have a translation
        @JvmStatic
        fun countTranslated(specs: ArrayList<TranslationBatch>): Int =
            specs.sumOf { spec -> spec.entries.count { spec.options.containsKey(it.key) } }

        /**
         * Duplicate keys keep the last text at the first key's place; the map is mutable so
         * loadModuleData can drop lines from it.
         */
        @JvmStatic
        fun readCsvMap(file: File?): LinkedHashMap<String, String> =
            LinkedHashMap(ModuleDataLoader.readCsvEntries(file).associate { entry -> entry.key to entry.text })
    }
}
