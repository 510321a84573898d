package com.telbeno.mbwarband.game

data class TextureSettings(
    val format: String,
    val source: TextureSource,
    val maxSize: Int,
    val exceptionSize: TextureSize,
    val logMemory: Boolean,
)
