/*
 * Texture inspection status; defaults mean idle, no report, no failure.
 */
package com.telbeno.mbwarband.game

data class InspectionState(
    val running: Boolean = false,
    val report: TextureInspection? = null,
    val failed: Boolean = false,
)
