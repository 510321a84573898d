package com.telbeno.mbwarband.game

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The localization of one module in the game language: [scan] reports what its language files
 * need, [apply] fixes a finding and [undo] takes a fix back. Each applied fix is recorded with the
 * files it changed in files/localization/fixes/<module folder>/<finding id>.json.
 */
class ModuleLocalization(val manager: GameManager, val moduleId: String) {
    val context: Context get() = manager.context
    val moduleDir = File(manager.findModule(moduleId).canonicalPath)

    fun fixFile(id: String) = File(context.filesDir, "localization/fixes/${moduleDir.name}/$id.json")

    /** The applied fixes, each with the files it changed. */
    fun listEntries(): List<AppliedFix> = fixFile("").parentFile!!.listFiles().orEmpty()
        .filter { it.name.endsWith(".json") }.sortedBy { it.name }.map { file ->
            val json = JSONObject(file.readText())
            val files = json.getJSONArray("files")
            val changes = json.getJSONArray("changes")
            AppliedFix(
                LocalizationFinding(json.getString("id"), TranslationIssueKind.valueOf(json.getString("kind")),
                    json.getString("language"), ModAvailability.APPLIED, json.optInt("count"),
                    files = List(files.length()) { files.getString(it) }),
                ArrayList(List(changes.length()) { changes.getJSONObject(it).let { c -> LedgerEntry(c.getString("path"), c.getBoolean("backup")) } }),
            )
        }

    /** Records [finding] as applied with [changes]; with [merge] the changes join those already recorded. */
    fun addEntry(finding: LocalizationFinding, changes: List<LedgerEntry>, merge: Boolean) {
        val all = (if (merge) listEntries().firstOrNull { it.owner.id == finding.id }?.items.orEmpty() else emptyList()) + changes
        val json = JSONObject().put("id", finding.id).put("kind", finding.kind.name).put("language", finding.language)
            .put("count", finding.count).put("files", JSONArray(finding.files))
            .put("changes", JSONArray(all.distinct().map { JSONObject().put("path", it.path).put("backup", it.backup) }))
        val file = fixFile(finding.id)
        check(file.parentFile!!.isDirectory || file.parentFile!!.mkdirs()) { "could not record the fix" }
        GameStorage.writeText(file, json.toString(), Charsets.UTF_8)
    }

    /** The findings for [language] (the game language when null), applied fixes included. */
    fun scan(language: String?): LocalizationReport {
        val code = language ?: manager.getGameLanguage()
        val applied = listEntries().map { it.owner }.filter { it.language == code }
        val broken = if (code == "en") emptyMap() else brokenLines(code)
        val variables = LocalizationFinding("variables:$code", TranslationIssueKind.VARIABLES, code, ModAvailability.AVAILABLE,
            broken.values.sumOf { it.size }, files = broken.keys.map { it.name })
            .takeIf { broken.isNotEmpty() && applied.none { it.id == "variables:$code" } }
        return LocalizationReport(code, (applied + listOfNotNull(variables)).sortedWith(compareBy({ it.kind }, { it.id })), null)
    }

    /**
     * Lines of the language's CSV files whose placeholders differ from the module's English text,
     * by file; the keys of each.
     */
    private fun brokenLines(code: String): Map<File, Set<String>> {
        val english = ModuleDataLoader.loadModuleEntries(moduleDir, null, "module").associate { it.key to it.text }
        return ModuleDataLoader.listCsvFiles(ModuleDataLoader.findLanguageFolder(moduleDir, code)).associateWith { file ->
            ModuleDataLoader.readKeyValueLines(file).filter { (key, text) ->
                english[key]?.let { TranslationValidator.validate(it, text).isNotEmpty() } == true
            }.mapTo(HashSet()) { it.first }
        }.filterValues { it.isNotEmpty() }
    }

    /**
     * Fixes [findingId]: a line with broken placeholders gets its repaired text, or is dropped so the
     * game shows the module's own text. Each changed file keeps its original as <file>.bak.
     */
    fun apply(findingId: String): LocalizationReport {
        val finding = scan(null).findings.firstOrNull { it.id == findingId } ?: throw IllegalArgumentException("unknown finding '$findingId'")
        check(finding.state == ModAvailability.AVAILABLE) { "already applied" }
        val english = ModuleDataLoader.loadModuleEntries(moduleDir, null, "module").associate { it.key to it.text }
        val changes = brokenLines(finding.language).map { (file, keys) ->
            val backup = File(file.path + ".bak")
            if (!GameStorage.existsAt(backup)) GameStorage.copyReplace(file, backup, false)
            val repaired = LinkedHashMap<String, String>()
            for ((key, text) in ModuleDataLoader.readKeyValueLines(file)) if (key in keys)
                TranslationValidator.repairTranslation(english.getValue(key), text, emptySet())?.let { repaired[key] = it }
            val dropped = keys - repaired.keys
            val lines = GameStorage.readText(file, Charsets.UTF_8).split('\n').filter { line ->
                val bar = line.indexOf('|')
                bar <= 0 || with(ModuleDataLoader) { line.substring(0, bar).removePrefix("\uFEFF").stripQuotes() } !in dropped
            }.map(ModActionFunction(file, repaired, 3))
            GameStorage.writeText(file, lines.joinToString("\n"), Charsets.UTF_8)
            LedgerEntry(file.absolutePath, true)
        }
        addEntry(finding.copy(state = ModAvailability.APPLIED), changes, false)
        return scan(null)
    }

    /** Takes back the fix [findingId]; a fix that is not applied has nothing to undo. */
    fun undo(findingId: String): LocalizationReport = ModTask(findingId, manager, moduleId, 0)() as LocalizationReport

    /**
     * Installs the translation pack [packId]: its files go into the module's folder for the pack's
     * language, each replaced file kept as <file>.bak, and the install is recorded as "pack:<id>".
     */
    fun installTranslation(packId: String) {
        val pack = CacheReset.findLocalization(context, packId) ?: throw IllegalArgumentException("unknown translation pack")
        removeTranslation(packId)
        val folder = ModuleDataLoader.languageFolderFor(moduleDir, pack.language)
        val changes = pack.files.map { path ->
            val file = File(folder, path)
            val existed = GameStorage.isFileAt(file)
            if (existed) GameStorage.copyReplace(file, File(file.path + ".bak"), false)
            else check(GameStorage.createDirectories(file.parentFile!!)) { "could not create ${file.parentFile!!.name}" }
            TaskFunction(this, pack, path, 0)(file)
            LedgerEntry(file.absolutePath, existed)
        }
        addEntry(LocalizationFinding("pack:$packId", TranslationIssueKind.PACK, pack.language, ModAvailability.APPLIED,
            pack.files.size, pack.name, files = pack.files), changes, false)
    }

    /** Takes the translation pack [packId] back out of the module; nothing when it is not installed. */
    fun removeTranslation(packId: String) {
        if (listEntries().any { it.owner.id == "pack:$packId" }) undo("pack:$packId")
    }

    /** The translation pack's finding among [entries], null when none is recorded. */
    fun findEntry(entries: List<AppliedFix>): LocalizationFinding? = entries.firstOrNull { it.owner.kind == TranslationIssueKind.PACK }?.owner

    /** The findings that [entries] record. */
    fun filterEntries(entries: List<AppliedFix>): List<LocalizationFinding> = entries.map { it.owner }

    /** The font layers a localization fix may take back: those named by a language code. */
    object LocalizationFixes {
        fun isSupported(layer: String): Boolean = LanguageRegistry.languageCodePattern.matches(layer)
    }

    companion object {
        val localizationFixes = LocalizationFixes

        /** Puts a changed file back: from its backup, or by removing it when the fix created it. */
        fun undo(change: LedgerEntry) {
            val file = File(change.path)
            val backup = File(change.path + ".bak")
            if (!change.backup) GameStorage.deleteFile(file)
            else check(GameStorage.copyReplace(backup, file, true) && GameStorage.deleteFile(backup)) { "could not restore ${file.name}" }
        }
    }
}
