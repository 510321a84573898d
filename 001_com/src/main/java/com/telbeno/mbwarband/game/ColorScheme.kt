package com.telbeno.mbwarband.game

/** Colours of the touch controls for one theme; light themes draw shaded rings. */
class ColorScheme(
    val fill: Int,
    val fillPressed: Int,
    val border: Int,
    val borderPressed: Int,
    val label: Int,
    val labelPressed: Int,
    val padBase: Int,
    val padRing: Int,
    val padKnob: Int,
    val disabledFill: Int,
    val disabledBorder: Int,
    val disabledLabel: Int,
    val highlight: Int,
    val light: Boolean,
    val toggledFill: Int,
    val toggledBorder: Int,
    val toggledLabel: Int,
) {
    companion object {
        /** Scales the colour channels by brightness and keeps alpha. */
        fun scale(brightness: Float, color: Int): Int = (color and 0xFF000000.toInt()) or
            scaleChannel(brightness, color, 16) or scaleChannel(brightness, color, 8) or scaleChannel(brightness, color, 0)
    }
}
