/*
 * Pairs a preset id with its PresetChange list and an optional warning.
 */
package com.telbeno.mbwarband.game

data class GraphicsPreset(val id: String, val changes: ArrayList<PresetChange>, val warning: String?)
