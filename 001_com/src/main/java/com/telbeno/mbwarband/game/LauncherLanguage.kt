/*
 * Holds a launcher language's code, name and translated flag as a value.
 */
package com.telbeno.mbwarband.game

data class LauncherLanguage(
  val code: String,
  val name: String,
  val translated: Boolean,
)
