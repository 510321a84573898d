package com.telbeno.mbwarband.game

// A line of text with its display flags.
class DisplayText(val highlighted: Boolean, val level: Int, val bold: Boolean, val text: String)
