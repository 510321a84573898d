package com.telbeno.mbwarband.game

/** One action of a touch button, used while its condition holds, drawn with an SVG path icon. */
data class TouchVariant(val action: String, val condition: String?, val icon: String)
