/*
 * Builds the input setup from the game_manager shared preferences: the control mode plus one
 * layout per built-in touch button. Each button starts from its entry in defaultTouchButtons, and
 * any stored value overrides that entry, keyed by the button name.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.view.KeyEvent

object InputPreferences {
    val defaultTouchButtons = listOf(
        TouchDefault("A", KeyEvent.KEYCODE_BUTTON_A, 84, 38, 10),
        TouchDefault("B", KeyEvent.KEYCODE_BUTTON_B, 93, 47, 10),
        TouchDefault("X", KeyEvent.KEYCODE_BUTTON_X, 75, 47, 10),
        TouchDefault("Y", KeyEvent.KEYCODE_BUTTON_Y, 84, 29, 10),
        TouchDefault("LB", KeyEvent.KEYCODE_BUTTON_L1, 12, 28, 8),
        TouchDefault("RB", KeyEvent.KEYCODE_BUTTON_R1, 88, 28, 8),
        TouchDefault("LT", KeyEvent.KEYCODE_BUTTON_L2, 12, 14, 8),
        TouchDefault("RT", KeyEvent.KEYCODE_BUTTON_R2, 88, 14, 8),
        TouchDefault("START", KeyEvent.KEYCODE_BUTTON_START, 58, 14, 8),
        TouchDefault("BACK", KeyEvent.KEYCODE_BACK, 42, 14, 8),
    )

    fun loadInputConfiguration(context: Context): InputConfigurationState {
        val prefs = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE)
        val storedMode = prefs.getString("input.control_mode", null)
        // A missing or unrecognised stored mode falls back to TOUCH.
        val mode = InputMode.values().firstOrNull { it.key == storedMode } ?: InputMode.TOUCH
        // Layouts keep the order of defaultTouchButtons, and keys look like input.touch.A.x.
        return InputConfigurationState(mode, ArrayList(defaultTouchButtons.map { default ->
            val name = default.name
            TouchButtonLayout(
                name = name,
                keyCode = prefs.getInt("input.touch.$name.keyCode", default.keyCode),
                x = prefs.getInt("input.touch.$name.x", default.positionX).clamp(0, 100),
                y = prefs.getInt("input.touch.$name.y", default.positionY).clamp(0, 100),
                size = prefs.getInt("input.touch.$name.size", default.size).clamp(4, 20),
            )
        }))
    }

    private fun Int.clamp(minimum: Int, maximum: Int) = if (this < minimum) minimum else if (this > maximum) maximum else this
}
