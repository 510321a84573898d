package com.telbeno.mbwarband.game

/** A party with its optional coordinates. */
data class WarbandParty(
  val index: Int,
  val partyId: String,
  val partyName: String,
  val x: Float?,
  val y: Float?,
)
