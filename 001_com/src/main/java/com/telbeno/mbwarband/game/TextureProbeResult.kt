/*
 * Pairs a texture format name with whether it is supported.
 */
package com.telbeno.mbwarband.game

data class TextureProbeResult(
    val format: String,
    val supported: Boolean,
)
