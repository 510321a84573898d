package com.telbeno.mbwarband.game

/**
 * changes is a mutable list, and copy() shares it with the original.
 */
internal data class GraphicsPreset(val id: String, val changes: ArrayList<String>, val warning: String?)
