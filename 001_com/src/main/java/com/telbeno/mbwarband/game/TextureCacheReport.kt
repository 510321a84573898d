/*
 * Holds per-scope texture reports, unused-file totals, a failure flag and lists of missing items
 * as one value.
 */
package com.telbeno.mbwarband.game

data class TextureCacheReport(
    val scopes: List<TextureScopeReport>,
    val unusedFiles: Int,
    val unusedBytes: Long,
    val missingTextures: List<Any>,
    val failed: Boolean,
    val missingData: List<Any>,
    val wseTraces: List<Any>,
)
