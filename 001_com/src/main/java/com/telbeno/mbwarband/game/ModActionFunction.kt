/*
 * Packs several unrelated callbacks into one function type. The branch is picked by kind, and
 * source, argument and the input are cast to what that branch needs; a wrong type throws
 * ClassCastException.
 */
package com.telbeno.mbwarband.game

import org.json.JSONObject
import java.io.File
import java.io.Serializable
import java.util.HashSet

class ModActionFunction(
    val source: Any,
    val argument: Serializable,
    val kind: Int
) : (Any?) -> Any? {
    constructor(source: File, argument: String) : this(source, argument, 6)

    override fun invoke(raw: Any?): Any? = when (kind) {
        0 -> {
            val file = raw as File
            val registry = (source as AiTranslator).group
            val language = argument as String
            val id = "ai:" + language
            var exists = false
            for (finding in registry.listEntries()) {
                if (finding.owner.id == id && finding.items.isNotEmpty() && finding.items.any { it.path == file.absolutePath }) {
                    exists = true; break
                }
            }
            // An ai:<language> entry is registered only when none already lists this absolute
            // path; an existing file is first copied to file.bak unless that backup exists, so the
            // earliest copy is kept.
            if (!exists) {
                val rollbackKnown = GameStorage.isFileAt(file)
                if (rollbackKnown) {
                    val backup = File(file.path + ".bak").takeUnless { GameStorage.existsAt(it) }
                    if (backup != null) GameStorage.copyReplace(file, backup, false)
                }
                registry.addEntry(LocalizationFinding(id, TranslationIssueKind.AI, language, ModAvailability.APPLIED),
                    listOf(LedgerEntry(file.absolutePath, rollbackKnown)), true)
            }
            Unit
        }
        1 -> {
            val id = raw as String
            val language = argument as String
            val session = (source as GameManager).moduleLocalization(language)
            val entries = session.listEntries()
            val pack = session.findEntry(entries)
            // True only when the pack is not AVAILABLE and filterEntries returns a pack:<id> entry
            // whose reason is modified.
            if (pack?.state != ModAvailability.AVAILABLE &&
                session.filterEntries(entries).any { it.id == "pack:" + id && it.reason == "modified" }
            ) true else false
        }
        2 -> {
            val state = raw as JSONObject
            val descriptor = source as ModuleDescriptor
            // Writes version, name and enabled under state[kind id][name], creating the section on
            // first use and replacing any earlier record for that name.
            val section = state.optJSONObject(descriptor.kind.id) ?: JSONObject().also { state.put(descriptor.kind.id, it) }
            section.put(descriptor.name, JSONObject()
                .put("version", descriptor.version)
                .put("name", descriptor.metadata.optString("name"))
                .put("enabled", argument as Boolean))
            Unit
        }
        3 -> {
            var line = raw as String
            val bar = line.indexOf('|')
            if (bar > 0) {
                // With "key"|"Old"\r and key mapped to New, the BOM and key quotes are stripped
                // for lookup, giving "key"|"New"\r with quotes and carriage return kept; unknown
                // keys and lines with no bar after the first character stay unchanged.
                val key = line.substring(0, bar).removePrefix("\ufeff")
                    .let { if (it.length >= 2 && it[0] == '"' && it.last() == '"') it.substring(1, it.length - 1) else it }
                val value = (argument as LinkedHashMap<*, *>)[key] as String?
                if (value != null) {
                    val suffix = if (line.endsWith('\r')) "\r" else ""
                    val text = line.substring(bar + 1).removeSuffix("\r")
                    val quoted = text.length >= 2 && text[0] == '"' && text.last() == '"'
                    line = line.substring(0, bar + 1) + (if (quoted) "\"$value\"" else value) + suffix
                }
            }
            line
        }
        4 -> {
            val entry = raw as AtlasEntry
            (source as LanguageFontData).collectCodePoints(entry.table).containsAll(argument as HashSet<*>)
        }
        5 -> {
            val event = raw as String
            val binding = (source as JSONObject).getJSONObject(event).getString("do")
            if (binding.startsWith("control:")) {
                val index = binding.removePrefix("control:").toIntOrNull()
                // Only bindings of the form control:<number> give (number, (event without game.,
                // argument[event])); others give null, and a missing event throws.
                if (index != null) index to (event.removePrefix("game.") to (argument as LinkedHashMap<*, *>)[event]) else null
            } else null
        }
        else -> {
            val file = raw as File
            val item = argument as String
            // The secondary constructor reaches this branch with kind 6; source /m, file
            // /m/t/a.dds and item x give the path x/t/a.dds.
            TextureSource(file, item + "/" + file.relativeTo(source as File).path)
        }
    }
}
