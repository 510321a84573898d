package com.telbeno.mbwarband.game

/** A party with its optional coordinates. */
data class WarbandParty(
  val index: Int,
  val id: String,
  val name: String,
  val x: Float?,
  val y: Float?,
)
