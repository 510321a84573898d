/*
 * Loads keyboard and mouse bindings by reading default inputs from a bundled JSON asset,
 * overlaying values saved in the "game_manager" preferences, and appending extra actions that have
 * no defaults. buildControlsConfig loads that same map and turns each difference from the defaults
 * into "shape mouse" and "bind" lines for the game. codeFor and inputFor convert between input
 * names and integer codes.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import org.json.JSONObject

/** Keyboard and mouse bindings: defaults from `controls/keyboard_mouse.json`, changes in the settings. */
object KeyboardMouseConfig {
    /**
     * Saved sensitivity is clamped into this range on load, and 100 means a scale of 1.0.
     */
    val sensitivityRange = 25..200

    /** Mouse inputs get codes above the key codes, so one number names any input. */
    private val mouseCodes = mapOf(
        "mouse:left" to 1001, "mouse:right" to 1002, "mouse:middle" to 1003,
        "mouse:back" to 1004, "mouse:forward" to 1005,
    )

    /** The code of a "key:NAME", "key:<code>" or "mouse:…" input; null for anything else. */
    fun codeFor(input: String): Int? = mouseCodes[input] ?: input.takeIf { it.startsWith("key:") }
        ?.removePrefix("key:")?.let { it.toIntOrNull() ?: ControlsProfile.keyCodeOf(it) }

    /**
     * Turns a code back into an input name, so 1002 gives "mouse:right" and 32 gives "key:32".
     */
    private fun inputFor(code: Int): String =
        mouseCodes.entries.firstOrNull { it.value == code }?.key ?: "key:$code"

    fun load(context: Context, extra: ArrayList<ExtraAction>): KeyboardMouseMap {
        val prefs = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE)
        val conditions = ControlsProfile.actionConditions(context, extra)
        val json = JSONObject(context.assets.open("controls/keyboard_mouse.json").bufferedReader().use { it.readText() })
            .getJSONArray("functions")
        val functions = ArrayList<GamepadFunction>()
        for (i in 0 until json.length()) {
            val entry = json.getJSONObject(i)
            val action = entry.getString("action")
            // A missing or unrecognised input becomes 0, which buildControlsConfig treats as
            // unbound.
            val button = entry.optString("input").ifEmpty { null }?.let(::codeFor) ?: 0
            val alternate = entry.optString("alternate").ifEmpty { null }?.let(::codeFor) ?: 0
            // With no saved preference, the current input equals the asset default and produces no
            // line.
            functions += GamepadFunction(action, conditions[action] ?: "", button,
                prefs.getInt("input.keyboard.function.$action", button), alternate,
                prefs.getInt("input.keyboard.alternate.$action", alternate))
        }
        // Extra actions default to 0 for both inputs, and a condition of "-" becomes empty.
        for (entry in extra) functions += GamepadFunction(entry.action, entry.condition.takeUnless { it == "-" }.orEmpty(), 0,
            prefs.getInt("input.keyboard.function.${entry.action}", 0), 0,
            prefs.getInt("input.keyboard.alternate.${entry.action}", 0))
        val mouse = MouseSettings(
            prefs.getInt("input.keyboard.mouse.sensitivity", 100).coerceIn(sensitivityRange),
            prefs.getBoolean("input.keyboard.mouse.invertY", false),
        )
        return KeyboardMouseMap(functions, mouse)
    }

    /** Keyboard and mouse lines under "controls.keyboard", empty when nothing differs from the defaults. */
    fun buildControlsConfig(context: Context): Map<String, String> {
        val saved = load(context, KeyBindingCatalog.buildControlEntries(context))
        val lines = ArrayList<String>()
        // Only a non-default mouse setting writes a line. For example, sensitivity 150 with
        // invertY gives "shape mouse 0 1.5 -1.5".
        if (saved.mouse != MouseSettings(100, false)) {
            val sensitivity = saved.mouse.sensitivity / 100f
            lines += "shape mouse 0 $sensitivity ${if (saved.mouse.invertY) -sensitivity else sensitivity}"
        }
        for (function in saved.functions) {
            // A changed primary input first unbinds the default with "none", then binds the new
            // input when it is not 0.
            if (function.button != function.defaultButton) {
                if (function.defaultButton != 0) lines += "bind ${inputFor(function.defaultButton)} none"
                if (function.button != 0) lines += "bind ${inputFor(function.button)} ${function.action}"
            }
            // A changed alternate is only bound, and its default is not unbound.
            if (function.alternate != function.defaultAlternate && function.alternate != 0) {
                lines += "bind ${inputFor(function.alternate)} ${function.action}"
            }
        }
        return if (lines.isEmpty()) emptyMap() else mapOf("controls.keyboard" to lines.joinToString("\n"))
    }
}
