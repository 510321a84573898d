/*
 * Bundles texture settings, cache status, progress and audit with game recognition and inspection
 * state.
 */
package com.telbeno.mbwarband.game

data class TextureState(
    val settings: TextureSettings,
    val status: TextureCacheStatus,
    val progress: TextureCacheProgress,
    val audit: TextureCacheAudit,
    val recognition: GameRecognitionState,
    val inspection: InspectionState,
)
