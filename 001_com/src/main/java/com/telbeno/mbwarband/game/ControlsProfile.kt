package com.telbeno.mbwarband.game

import android.content.Context
import android.view.KeyEvent
import java.io.File
import org.json.JSONObject

/**
 * Builds the controls profile the game reads from the bundled actions, the keyboard/mouse
 * control entries and the explicit bindings.
 */
object ControlsProfile {

    /**
     * Writes the controls profile (`controls/profile.txt`) and returns its path and the current
     * controls mode, together with the gamepad and keyboard/mouse settings; empty if anything fails.
     */
    fun writeProfile(context: Context): Map<String, String> = try {
        // If the directory cannot be created, writeText throws and the whole call returns an empty
        // map.
        val dir = File(context.filesDir, "controls").apply { mkdirs() }
        val profile = File(dir, "profile.txt")
        // The postfix gives every line, including the last, a trailing newline: ["a", "b"] becomes
        // "a\nb\n".
        profile.writeText(buildActionLines(context).joinToString("\n", postfix = "\n"))
        // On duplicate keys the right-hand map wins, so keyboard/mouse settings override gamepad
        // ones, which override the first two.
        mapOf(
            "controls.profile" to profile.absolutePath,
            "controls.mode" to InputPreferences.loadInputConfiguration(context).mode.id,
        ) + GamepadControls.buildBindingMap(context) +
            KeyboardMouseConfig.buildControlsConfig(context)
    } catch (e: Exception) {
        // This also catches unknown key names in steps or bindings and JSON errors, so one bad
        // entry drops the whole profile.
        android.util.Log.e("ControlsProfile", "Could not write the controls profile", e)
        emptyMap()
    }

    /** The profile's lines, without writing anything. */
    fun buildActionLines(context: Context): List<String> {
        val config = loadEssentialJson(context)
        val actions = config.getJSONObject("actions")
        val orderModules = ModuleKeys.getKeyModules(context)
        val lines = mutableListOf<String>()
        for (action in actions.keys()) {
            val entry = actions.getJSONObject(action)
            val doSteps = entry.getString("do")
                .trim().split(whitespacePattern).joinToString(" ") { resolveKey(it) }
            // A missing "when" is written as "-" so every action line keeps the same field layout.
            val state = entry.optString("when", "-")
            // game.order_<n> actions also carry the module entries bound to F<n>
            val macro = if (action.startsWith("game.order_")) {
                // A non-numeric suffix gives null, and that action gets no suffix.
                val slot = action.substringAfter("game.order_").toIntOrNull()
                if (slot != null) {
                    // One suffix is added per matching module, so two modules on F3 give "
                    // module.key.F3holdfail module.key.F3holdfail".
                    orderModules.filter { it.action == "module.key.F$slot" }
                        .joinToString("") { " module.key.F${slot}holdfail" }
                } else ""
            } else ""
            lines += "action $action $state $doSteps$macro"
        }
        // Keyboard/mouse control entries; an entry whose targets cannot be resolved is skipped.
        KeyBindingCatalog.buildControlEntries(context).forEach { entry ->
            val targets = entry.targets?.let {
                // An unknown key name here only drops this entry, unlike the bundled actions and
                // bindings.
                runCatching {
                    it.split(whitespacePattern)
                        .joinToString(" ") { primitive -> resolveKey(primitive) }
                }.getOrNull()
            }
            if (targets != null) lines += "action ${entry.action} ${entry.condition} $targets"
        }
        // Explicit bindings come last.
        val bindings = config.optJSONArray("bindings")
        if (bindings != null) for (i in 0 until bindings.length()) {
            val binding = bindings.getJSONObject(i)
            // An unknown key name throws and aborts the whole build.
            val input = normalizeBinding(binding.getString("input"))
            lines += "bind $input ${binding.getString("action")}"
        }
        return lines
    }

    /**
     * Each action's "when" condition, "" where it is "-" or missing: the bundled actions first,
     * then the given entries.
     */
    fun actionConditions(context: Context, entries: List<ExtraAction>): Map<String, String> {
        val actions = loadEssentialJson(context).getJSONObject("actions")
        val profileConditions = actions.keys().asSequence().associateWith { action ->
            actions.getJSONObject(action).optString("when").takeUnless { it == "-" } ?: ""
        }
        // Entries override bundled actions with the same name, and among entries the last one
        // wins.
        return profileConditions + entries.associate { entry ->
            entry.action to (entry.condition.takeUnless { it == "-" } ?: "")
        }
    }

    /**
     * Replaces the key name in a "key:<name>" or "hold:<name>" input with its key code; other
     * inputs and numeric key codes pass through unchanged. Unknown names throw
     * IllegalArgumentException.
     */
    fun normalizeBinding(input: String): String {
        // With no colon, the whole input is the kind, so plain tokens pass through unchanged.
        val kind = input.substringBefore(':', input)
        if (kind != "key" && kind != "hold") return input
        val keyName = input.substringAfter(':', input)
        // Numeric codes are kept as written, so "key:29" stays "key:29".
        if (keyName.toIntOrNull() != null) return input
        // For example, "hold:SPACE" becomes "hold:62".
        return kind + ":" + keyCodeOf(keyName)
    }

    /** The key code of a KeyEvent.KEYCODE_ name; unknown names throw IllegalArgumentException. */
    fun keyCodeOf(name: String): Int {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        // Unrecognized names come back as KEYCODE_UNKNOWN, so a code of 0 is never returned.
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw IllegalArgumentException("unknown key '$name'")
        return code
    }

    /** Resolves one step token's key name to its key code. */
    private fun resolveKey(key: String): String = normalizeBinding(key)

    /** Reads the bundled controls/essential.json. */
    private fun loadEssentialJson(context: Context): org.json.JSONObject =
        JSONObject(
            context.assets.open("controls/essential.json").bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        )

    private val whitespacePattern = Regex("\\s+")
}
