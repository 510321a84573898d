package com.telbeno.mbwarband.game

/**
 * Font setting for one language; automatic may be null.
 */
data class ModuleFontChoice(
  val language: String,
  val selected: String,
  val automatic: String?,
  val options: List<Any?>,
)
