package com.telbeno.mbwarband.game

/** How the game is controlled; [key] is stored in the settings and [id] is given to the game and the page. */
enum class InputMode(val id: String) {
    TOUCH("touch"),
    GAMEPAD("gamepad"),
    KEYBOARD_MOUSE("keyboardMouse");

    val key: String get() = id
}
