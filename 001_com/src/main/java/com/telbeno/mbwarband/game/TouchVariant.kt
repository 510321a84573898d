package com.telbeno.mbwarband.game

/** One look of a touch control: the action it presses, when it applies, and its SVG icon path. */
data class TouchVariant(val action: String, val condition: String?, val icon: String)
