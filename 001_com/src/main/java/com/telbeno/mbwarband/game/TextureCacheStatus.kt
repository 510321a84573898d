package com.telbeno.mbwarband.game

/**
 * Snapshot of the texture cache's state.
 */
data class TextureCacheStatus(
    val format: String?,
    val checking: Boolean,
    val scopes: List<TextureScopeStatus>,
    val cacheBytes: Long?,
)
