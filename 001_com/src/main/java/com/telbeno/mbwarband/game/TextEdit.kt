/*
 * Holds a find string and its replacement; equality compares both fields.
 */
package com.telbeno.mbwarband.game

data class TextEdit(val find: String, val replace: String)
