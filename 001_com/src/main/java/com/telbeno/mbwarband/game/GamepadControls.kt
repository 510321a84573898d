/*
 * Builds the gamepad function list by reading action and default-button pairs from an asset JSON
 * and overlaying the buttons saved in the "game_manager" preferences. Extra actions are then
 * appended with no default button. If the saved pad bindings are incomplete or collide, every pad
 * action is reset to its default. loadSettings adds the clamped stick settings, and
 * buildBindingMap turns the result into newline-separated config lines that record only what
 * differs from the defaults.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import org.json.JSONObject

// Gamepad button bindings, stick settings and the generated gamepad config.
object GamepadControls {
    /**
     * Saved stick values are clamped into these ranges, so a stored 250 sensitivity reads as 200.
     */
    val lookSensitivityRange = 50..200
    val deadZoneRange = 0..50

    // Loads the gamepad functions with their saved buttons.
    fun loadControlEntries(context: Context, extra: ArrayList<ExtraAction>): ArrayList<GamepadFunction> {
        val prefs = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE)
        val defaults = ControlsProfile.actionConditions(context, extra)
        val json = JSONObject(context.assets.open("controls/gamepad.json").bufferedReader().use { it.readText() })
        val functionsJson = json.getJSONArray("functions")

        val functions = ArrayList<GamepadFunction>()
        for (i in 0 until functionsJson.length()) {
            val entry = functionsJson.getJSONObject(i)
            val action = entry.getString("action")
            // optString gives "" for a missing key, which becomes null and then a default button
            // of 0.
            val buttonName = entry.optString("button").ifEmpty { null }
            val defaultButton = buttonName?.let { ControlsProfile.keyCodeOf(it) } ?: 0
            // Every action in the asset must appear in the defaults map, or loading fails with
            // this exception.
            val condition = defaults[action] ?: throw IllegalArgumentException("unknown control action '$action'")
            // A saved button overrides the default. Without one, the default is used.
            val button = prefs.getInt("input.gamepad.function.$action", defaultButton)
            functions.add(GamepadFunction(action, condition, defaultButton, button))
        }

        // Extra actions have no default button; a "-" condition means none.
        for (extraAction in extra) {
            val action = extraAction.action
            // A "-" condition becomes an empty string.
            val cond = extraAction.condition.takeUnless { it == "-" }.orEmpty()
            val button = prefs.getInt("input.gamepad.function.${extraAction.action}", 0)
            functions.add(GamepadFunction(action, cond, 0, button))
        }

        // Fall back to the defaults when a pad action is unbound or two share a button.
        val padActions = functions.filter { it.isPadAction }
        // For example, pad buttons 96, 97 and 97 form a set of size 2, not 3. The bindings are
        // invalid, so all pad actions get their defaults back while non-pad functions keep their
        // saved buttons.
        val bindingsValid =
            padActions.none { it.button == 0 } &&
                padActions.map { it.button }.toSet().size == padActions.size
        if (!bindingsValid) {
            return ArrayList(functions.map {
                if (it.isPadAction) it.copy(button = it.defaultButton) else it
            })
        }
        return ArrayList(functions)
    }

    // Reads the saved gamepad state.
    fun loadSettings(context: Context, extra: ArrayList<ExtraAction>): GamepadMap {
        val prefs = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE)
        val sticks = GamepadSticks(
            prefs.getBoolean("input.gamepad.sticks.swap", false),
            prefs.getBoolean("input.gamepad.sticks.invertLook", false),
            prefs.getInt("input.gamepad.sticks.lookSensitivity", 100).coerceIn(lookSensitivityRange),
            prefs.getInt("input.gamepad.sticks.deadZone", 0).coerceIn(deadZoneRange),
        )
        return GamepadMap(loadControlEntries(context, extra), sticks)
    }

    // Gamepad config lines under "controls.gamepad", empty when there is nothing to apply.
    fun buildBindingMap(context: Context): Map<String, String> {
        // The extra actions come from KeyBindingCatalog, so the same list feeds the validation in
        // loadControlEntries.
        val saved = loadSettings(context, KeyBindingCatalog.buildControlEntries(context))
        val padActions = saved.functions.filter { it.isPadAction }
        val padButtons = padActions.map { it.button }.toHashSet()

        // Unbound functions, and pad actions still on their default button, produce no bind line.
        val mapped = saved.functions.filter { it.button != 0 && !(it.isPadAction && it.button == it.defaultButton) }
        val actions = ArrayList<String>()

        // Any difference from the default sticks writes all four stick lines. For example,
        // deadZone 10, sensitivity 150 and invertLook give "shape axis:right 0.1 1.5 -1.5".
        if (saved.sticks != GamepadSticks(false, false, 100, 0)) {
            val moveStick = if (saved.sticks.swap) "axis:right" else "axis:left"
            val viewStick = if (saved.sticks.swap) "axis:left" else "axis:right"
            val deadZone = saved.sticks.deadZone / 100f
            val sensitivity = saved.sticks.lookSensitivity / 100f
            val curveLookY = if (saved.sticks.invertLook) -sensitivity else sensitivity
            actions.add("bind $moveStick move")
            actions.add("bind $viewStick look")
            actions.add("shape $moveStick $deadZone 1 1")
            actions.add("shape $viewStick $deadZone $sensitivity $curveLookY")
        }

        // Each remaining function adds one line. For example, button 96 on action X gives "bind
        // key:96 X".
        mapped.sortedWith(SortComparator(7))
            .forEach { actions.add("bind key:${it.button} ${it.action}") }
        // A default button that no pad action or other bound function uses any more is bound to "none".
        padActions.filter { it.defaultButton !in padButtons && mapped.none { bound -> bound.button == it.defaultButton } }
            .forEach { actions.add("bind key:${it.defaultButton} none") }

        // With default sticks, every pad action on its default button and no other bound function,
        // no lines are produced and the map is empty.
        if (actions.isEmpty()) return emptyMap()
        // All lines are joined under the single key.
        return mapOf("controls.gamepad" to actions.joinToString("\n"))
    }
}
