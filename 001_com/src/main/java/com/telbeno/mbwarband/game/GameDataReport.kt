/*
 * Groups a bundle string with seven integers and one boolean into an immutable value compared
 * field by field.
 */
package com.telbeno.mbwarband.game

data class GameDataReport(
    val bundle: String,
    val android: Int,
    val pc: Int,
    val other: Int,
    val missing: Int,
    val missingMusic: Int,
    val missingSounds: Int,
    val texturesHd: Boolean,
    val unpackedTextures: Int,
)
