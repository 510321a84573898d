/*
 * Immutable snapshot pairing a running flag with two optional reports.
 */
package com.telbeno.mbwarband.game

data class GameRecognitionState(
    val running: Boolean,
    val data: GameDataReport?,
    val library: GameLibraryReport?,
)
