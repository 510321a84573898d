/*
 * Whether gamepad textures are complete, an optional source, and missing names.
 */
package com.telbeno.mbwarband.game

data class GamepadTextureState(
    val complete: Boolean,
    val source: String?,
    val missing: ArrayList<String>,
)
