/*
 * Builds the list of extra control actions shown for key binding, and turns key names into short
 * labels. buildControlEntries joins four sources in a fixed order: built-in key modules, custom
 * keys saved in preferences, custom order presets, and actions from mod control ledgers. Custom
 * key names pass through keyCodeName, which uses the JSON alias table from assets. That table is
 * read again on every call. keyLabel shortens names with the shortKeyLabels table.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import app.collect.loadModControls
import org.json.JSONObject

object KeyBindingCatalog {
    /**
     * Gives the eight order slots game.order_1 to game.order_8 the labels F1 to F8, plus Ctrl and
     * Shift.
     */
    val localizedNames = buildMap<String, String> {
        (1..8).forEach { number -> put("game.order_$number", "F$number") }
        put("key.ctrl", "Ctrl"); put("key.shift", "Shift")
    }
    val shortKeyLabels = mapOf(
        "SPACE" to "SPC", "ENTER" to "ENT", "ESCAPE" to "ESC", "SHIFT_LEFT" to "Shift", "SHIFT_RIGHT" to "Shift", "CTRL_LEFT" to "Ctrl", "CTRL_RIGHT" to "Ctrl",
        "ALT_LEFT" to "Alt", "ALT_RIGHT" to "Alt", "TAB" to "Tab", "DEL" to "Del", "FORWARD_DEL" to "Del", "INSERT" to "Ins", "PAGE_UP" to "PgU", "PAGE_DOWN" to "PgD",
        "MOVE_HOME" to "Hom", "MOVE_END" to "End", "CAPS_LOCK" to "Cap", "NUM_LOCK" to "Num", "SCROLL_LOCK" to "Scr", "DPAD_UP" to "↑", "DPAD_DOWN" to "↓", "DPAD_LEFT" to "←", "DPAD_RIGHT" to "→",
        "MINUS" to "-", "EQUALS" to "=", "LEFT_BRACKET" to "[", "RIGHT_BRACKET" to "]", "SEMICOLON" to ";", "APOSTROPHE" to "'", "GRAVE" to "`", "BACKSLASH" to "\\",
        "COMMA" to ",", "PERIOD" to ".", "SLASH" to "/", "NUMPAD_ENTER" to "NEn", "NUMPAD_MULTIPLY" to "N*", "NUMPAD_ADD" to "N+", "NUMPAD_SUBTRACT" to "N-", "NUMPAD_DIVIDE" to "N/", "NUMPAD_DOT" to "N.",
    )
    /**
     * Returns a fresh list, so callers may change it. Entries come in the order built-in, custom
     * keys, order presets, mod actions.
     */
    fun buildControlEntries(context: Context): ArrayList<ExtraAction> {
        val keyModules = ModuleKeys.getKeyModules(context)
        val builtIn = keyModules
            .map { ExtraAction(it.action, it.condition, it.targets, it.label, defaultKey = if (it.defaultInput) it.name else null) }
        val aliases = loadCustomKeyAliases(context)
        // The saved names are sorted so custom entries keep a stable order whatever order the set
        // returns them in.
        val custom = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE).getStringSet("input.customKeys", emptySet()).orEmpty().sorted().map { name ->
            val number = name.toIntOrNull()
            val code = number?.takeIf { it in 0..255 }
            // Names that keyCodeName rejects become null and are dropped by filterNotNull. For
            // example "300" parses as a number but is outside 0..255, so keyCodeName throws and no
            // entry is made.
            val targets = code?.let { "key:$it" } ?: runCatching { keyCodeName(name, aliases) }.getOrNull()?.let { target ->
                val keyModule = keyModules.filter { it.name == target.removePrefix("KEYCODE_") }.map { it.targets }.distinct().joinToString(" ")
                keyModule.ifEmpty { "key:${ControlsProfile.keyCodeOf(target.removePrefix("KEYCODE_"))}" }
            } ?: return@map null
            // Numeric custom keys keep their digits as the label, and named keys get the shortened
            // label.
            ExtraAction("custom.key.$name", "-", targets, if (number == null) keyLabel(name.removePrefix("KEYCODE_")) else name)
        }.filterNotNull()
        // Each preset becomes a tactical-window action whose target text is its described steps
        // joined by " then ". A blank preset name leaves the title null.
        val presets = OrderPresets.loadCustomOrders(context).map { ExtraAction("order.custom_${it.slot}", "window=tactical,troops=yes", it.steps.joinToString(" then ") { OrderPresets.describeStep(it) }, title = it.name.ifEmpty { null }) }
        val mods = loadModControls(context).values.flatMap { ledger -> ledger.actions.map { ExtraAction(it.name, it.condition, it.targets, title = it.label) } }
        return ArrayList(builtIn + custom + presets + mods)
    }
    fun loadCustomKeyAliases(context: Context) =
        context.assets.open("controls/custom-key-aliases.json").bufferedReader().use { JSONObject(it.readText()) }
    /**
     * Input is trimmed and upper-cased first, so " space " is looked up as SPACE. If the aliases
     * hold no entry for it, SPACE is returned unchanged.
     */
    fun keyCodeName(name: String, aliases: JSONObject): String {
        val key = name.trim().uppercase()
        // An all-digit name is treated as a raw keycode and returned as digits. It must lie in
        // 0..255 or the call throws.
        if (key.matches(Regex("[0-9]+"))) return key.toIntOrNull()?.takeIf { it in 0..255 }?.toString() ?: throw IllegalArgumentException("Use a key name, symbol, or raw keycode from 0 to 255")
        // Alias values of the form KEYCODE_ plus one digit keep their prefix, because a bare digit
        // would fail the rule that names start with a letter. Any other result must be upper-case
        // letters, digits and underscores, or require throws.
        val keyName = aliases.optString(key, key).let { if (it.matches(Regex("KEYCODE_[0-9]"))) it else it.removePrefix("KEYCODE_") }.also { require(it.matches(Regex("[A-Z][A-Z0-9_]*"))) { "Unknown key '$name': use a key name or key symbol" } }
        ControlsProfile.keyCodeOf(keyName.removePrefix("KEYCODE_"))
        return keyName
    }
    /**
     * NUMPAD_ followed by one character becomes N plus that character, so NUMPAD_5 gives N5. Any
     * other unlisted name keeps its first four characters, so VOLUME_UP gives VOLU.
     */
    fun keyLabel(name: String) = shortKeyLabels[name] ?: if (name.startsWith("NUMPAD_") && name.length == 8) "N${name.substring(7)}" else name.take(4)
}
