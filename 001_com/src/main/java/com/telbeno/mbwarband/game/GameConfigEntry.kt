/*
 * Holds one configuration key paired with its string value.
 */
package com.telbeno.mbwarband.game

data class GameConfigEntry(val key: String, val value: String)
