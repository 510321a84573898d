/*
 * Groups several unrelated helpers behind one class: the constructor picks a single backing
 * object, and each method casts it to the type it needs. With a Context it loads and saves the
 * native mod selection in shared preferences and builds server overrides from the manifest. With a
 * buffered stream it reads length-prefixed little-endian save data. The int constructor creates
 * either a task queue served by a worker thread, a list filled by spreadInto, or a translation map
 * filled by putTranslation. Calling a method on an instance built by another constructor fails
 * with a ClassCastException.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.util.Log
import app.bridge.ModSelection
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharacterCodingException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque

/** The translation files whose entries are short names (factions, parties, troops, items). */
val shortNamePrimaryForms = setOf("factions.csv", "parties.csv", "troops.csv", "party_templates.csv", "item_kinds.csv")

class ModSaveStore {
    /** Context, save-data stream, spread list, translation map or work queue, depending on the constructor. */
    val backing: Any

    constructor(context: Context) {
        backing = context
    }

    constructor(input: BufferedInputStream) {
        backing = input
    }

    constructor(mode: Int) {
        when (mode) {
            2 -> {
                // Mode 2 creates the deque that the thread below drains, so tasks run only after
                // something adds Runnables to backing.
                backing = LinkedBlockingDeque<Runnable>()
                // Runs queued work on a background thread.
                Thread({
                    @Suppress("UNCHECKED_CAST")
                    val queue = backing as LinkedBlockingDeque<Runnable>
                    // The single worker thread runs queued tasks one at a time, in the order they
                    // were queued, and never exits its loop: a failing task is logged and the next runs.
                    while (true) {
                        // take blocks until a task is available, so an idle thread waits instead
                        // of spinning.
                        val task = queue.take()
                        try {
                            task.run()
                        } catch (error: RuntimeException) {
                            Log.w("AiMod", "AI task failed: ${error.message}")
                        }
                    }
                }, "AiMod inference").start()
            }
            // Mode 4 holds the list that spreadInto fills. The capacity of 2 is only a starting
            // size, and the list grows as needed.
            4 -> backing = ArrayList<Any?>(2)
            else -> backing = LinkedHashMap<String, String>()
        }
    }

    fun getServerOverrides(): Map<String, Map<String, String>> {
        // Each manifest "servers" entry's address is normalized, and entries rejected with null
        // are dropped. Duplicates remaining after normalization are removed in first-seen order,
        // and the rest are joined with newlines.
        val normalized = loadManifestEntries(backing as Context, "servers")
            .mapNotNull { entry -> normalizeHttpUrl(entry.optString("address")) }
            .distinct()
            .joinToString("\n")
            .ifEmpty { null }
        val serverOverrides = normalized?.let {
            // For example, two distinct addresses give {"builtin.custom-server": {"server":
            // "first\nsecond"}}.
            mapOf("builtin.custom-server" to mapOf("server" to it))
        }
        return serverOverrides ?: emptyMap()
    }

    fun loadNativeModState(): ModSelection {
        // When nothing is stored, all selections are empty and native mods are enabled, but the
        // server overrides are still attached.
        val stored = (backing as Context).getSharedPreferences("native_mod_framework", Context.MODE_PRIVATE).getString("manager_state", null)
        if (stored == null) return ModSelection(
            enabledIds = emptyList(),
            disabledBuiltInIds = emptySet(),
            disabledHooks = emptySet(),
            unrestrictedGrants = emptySet(),
            settings = emptyMap(),
            enabledBuiltInIds = emptySet(),
            nativeModsEnabled = true,
            defaultSettings = getServerOverrides(),
        )
        // A stored value starting with "[" after leading whitespace is treated as a bare array of
        // enabled ids and wrapped under "enabled", so every other field takes its default.
        // Malformed JSON throws here.
        val state = if (stored.trimStart().startsWith("[")) JSONObject().put("enabled", JSONArray(stored)) else JSONObject(stored)
        val enabledArray = state.optJSONArray("enabled") ?: JSONArray()
        val enabled = List(enabledArray.length()) { enabledArray.getString(it) }
        // This applies the same duplicate rule that saveNativeModState checks before writing.
        // enabled stays a List to keep its order, while the other fields become sets.
        require(enabled.distinct().size == enabled.size) { "enabled mod list contains duplicates" }
        val disabledHooksArray = state.optJSONArray("disabledHooks") ?: JSONArray()
        val disabledHooks = List(disabledHooksArray.length()) { disabledHooksArray.getString(it) }.toSet()

        val disabledBuiltInsArray = state.optJSONArray("disabledBuiltIns") ?: JSONArray()
        val disabledBuiltIns = List(disabledBuiltInsArray.length()) { disabledBuiltInsArray.getString(it) }.toSet()

        val enabledBuiltInsArray = state.optJSONArray("enabledBuiltIns") ?: JSONArray()
        val enabledBuiltIns = List(enabledBuiltInsArray.length()) { enabledBuiltInsArray.getString(it) }.toSet()

        val unrestrictedArray = state.optJSONArray("unrestrictedGrants") ?: JSONArray()
        val unrestrictedGrants = List(unrestrictedArray.length()) { unrestrictedArray.getString(it) }.toSet()
        val settingsObject = state.optJSONObject("settings") ?: JSONObject()
        // Settings nest two levels, scope to key to string. getJSONObject throws if a scope's
        // value is not an object.
        val settings = settingsObject.keys().asSequence().associateWith { scope ->
            val values = settingsObject.getJSONObject(scope)
            values.keys().asSequence().associateWith { values.getString(it) }
        }

        return ModSelection(
            enabledIds = enabled,
            disabledBuiltInIds = disabledBuiltIns,
            disabledHooks = disabledHooks,
            unrestrictedGrants = unrestrictedGrants,
            settings = settings,
            enabledBuiltInIds = enabledBuiltIns,
            nativeModsEnabled = state.optBoolean("nativeModsEnabled", true),
            defaultSettings = getServerOverrides(),
        )
    }

    fun saveNativeModState(selection: ModSelection) {
        val enabled = selection.enabledIds
        require(enabled.distinct().size == enabled.size) { "enabled mod list contains duplicates" }
        // Sets and settings maps are written sorted, so equal selections serialize to the same
        // string, while enabled keeps its given order.
        val serialized = JSONObject()
            .put("enabled", JSONArray().also { array -> enabled.forEach { array.put(it) } })
            .put("disabledBuiltIns", JSONArray().also { array -> selection.disabledBuiltInIds.sorted().forEach { array.put(it) } })
            .put("enabledBuiltIns", JSONArray().also { array -> selection.enabledBuiltInIds.sorted().forEach { array.put(it) } })
            .put("disabledHooks", JSONArray().also { array -> selection.disabledHooks.sorted().forEach { array.put(it) } })
            .put("unrestrictedGrants", JSONArray().also { array -> selection.unrestrictedGrants.sorted().forEach { array.put(it) } })
            .put("nativeModsEnabled", selection.nativeModsEnabled)
            .put(
                "settings",
                JSONObject().also { settings ->
                    selection.settings.toSortedMap().forEach { (scope, values) ->
                        settings.put(scope, JSONObject(values.toSortedMap()))
                    }
                },
            )
            .toString()
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check((backing as Context).getSharedPreferences("native_mod_framework", Context.MODE_PRIVATE).edit().putString("manager_state", serialized).commit()) {
            "could not save native mod configuration"
        }
    }

    fun spreadInto(value: Any?) {
        // A null value adds nothing, not even a null element.
        if (value == null) return
        @Suppress("UNCHECKED_CAST")
        val collection = backing as ArrayList<Any?>
        when (value) {
            is Array<*> -> if (value.isNotEmpty()) {
                // The list grows once, before the bulk add, and empty arrays are skipped entirely.
                collection.ensureCapacity(collection.size + value.size)
                Collections.addAll(collection, *value)
            }
            is Collection<*> -> collection.addAll(value)
            is Iterable<*> -> value.forEach { collection.add(it) }
            is Iterator<*> -> while (value.hasNext()) collection.add(value.next())
            else -> throw UnsupportedOperationException("Don't know how to spread ${value::class.java}")
        }
    }

    /** The translation map's names and their translations (glossary), in the order first stored. */
    @Suppress("UNCHECKED_CAST")
    val source: Map<String, String>
        get() = backing as LinkedHashMap<String, String>

    fun putTranslation(entry: TextEntry, translation: String) {
        // The label is matched case-insensitively, so "Troops.CSV" counts as a short-name file.
        val shortName = entry.label.lowercase(Locale.ROOT) in shortNamePrimaryForms
        val candidate = entry.text
        // An entry is skipped if its key ends in _pl, its text is outside 2 to 40 characters, it
        // contains a brace, or its translation is unchanged. For example, text "Swadian Knight" in
        // troops.csv with a different translation is kept.
        if (!shortName || entry.key.endsWith("_pl") || candidate.length !in 2..40 ||
            '{' in candidate || translation == candidate
        ) return
        @Suppress("UNCHECKED_CAST")
        val cache = backing as LinkedHashMap<String, String>
        // The first translation stored for a given text wins, and later different ones are
        // ignored.
        cache.putIfAbsent(candidate, translation)
    }

    @Throws(IOException::class)
    fun skipFully(remaining: Long) {
        var left = remaining
        require(left >= 0) { "Invalid negative field length" }
        while (left > 0L) {
            val input = backing as BufferedInputStream
            // skip may return 0 even before the end of the stream. Reading one byte then either
            // detects the end (-1 gives EOFException) or advances by one, for example turning 10
            // remaining into 9.
            val skipped = input.skip(left)
            if (skipped > 0L) {
                left -= skipped
            } else {
                if (input.read() < 0) throw EOFException("Unexpected end of save data")
                left -= 1L
            }
        }
    }

    @Throws(IOException::class)
    fun readBytes(byteCount: Int): ByteArray {
        val output = ByteArray(byteCount)
        var offset = 0
        // read can return fewer bytes than requested, so the loop continues until the array is
        // full. A byteCount of 0 returns an empty array.
        while (offset < output.size) {
            val read = (backing as BufferedInputStream).read(output, offset, output.size - offset)
            if (read < 0) throw EOFException("Unexpected end of save data")
            offset += read
        }
        return output
    }

    @Throws(IOException::class)
    fun readLittleEndianInt(): Int = ByteBuffer.wrap(readBytes(4))
        .order(ByteOrder.LITTLE_ENDIAN)
        .int

    @Throws(IOException::class)
    fun readString(): String {
        val length = readLittleEndianInt()
        // Lengths above 1,048,576 or below 0 are rejected before any buffer is allocated.
        require(length in 0..(1 shl 20)) { "Invalid string length in save data" }
        val bytes = readBytes(length)
        return try {
            // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8
            // falls back to windows1252 decoding of the same bytes.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            String(bytes, WarbandMapParser.windows1252)
        }.trim('\u0000')
    }
}
