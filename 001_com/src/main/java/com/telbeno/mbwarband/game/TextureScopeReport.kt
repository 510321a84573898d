/*
 * Counts of ready, skipped and missing textures for one named scope.
 */
package com.telbeno.mbwarband.game

data class TextureScopeReport(
    val scope: String,
    val ready: Int,
    val skipped: Int,
    val missing: Int,
)
