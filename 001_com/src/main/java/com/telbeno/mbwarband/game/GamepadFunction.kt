package com.telbeno.mbwarband.game

/** A gamepad binding for one action, with its default and current buttons. */
data class GamepadFunction(
    val action: String,
    val condition: String,
    val defaultButton: Int,
    val button: Int,
    val defaultAlternate: Int = 0,
    val alternate: Int = 0,
) {
    /**
     * True only for names starting with lowercase "pad.", since case matters.
     */
    val isPadAction: Boolean
        get() = action.startsWith("pad.", ignoreCase = false)
}
