package com.telbeno.mbwarband.game

// Texture cache audit state: whether it is running and its last report.
data class TextureCacheAudit(
    val running: Boolean,
    val report: TextureCacheReport?,
)
