package com.telbeno.mbwarband.game

/**
 * Text stored under key, labelled with the csv file it belongs to.
 */
class TextEntry(val label: String, val key: String, val text: String)
