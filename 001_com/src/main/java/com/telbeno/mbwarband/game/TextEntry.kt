package com.telbeno.mbwarband.game

/**
 * Text stored under key, with an optional label.
 */
class TextEntry(val label: String?, val key: String, val text: String)
