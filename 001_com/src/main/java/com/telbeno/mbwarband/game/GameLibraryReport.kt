/*
 * Pairs an optional label with a flag saying whether a game library is supported.
 */
package com.telbeno.mbwarband.game

data class GameLibraryReport(val label: String?, val supported: Boolean)
