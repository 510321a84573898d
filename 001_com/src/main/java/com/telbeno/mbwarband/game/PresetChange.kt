/*
 * Holds one preset change as four strings: kind, target, key and value.
 */
package com.telbeno.mbwarband.game

data class PresetChange(val kind: String, val target: String, val key: String, val value: String)
