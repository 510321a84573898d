package com.telbeno.mbwarband.game

data class TextureSettings(
    val format: String,
    val source: TextureSourceKind,
    val maxSize: Int,
    val exceptionSize: ExceptionSize,
    val logMemory: Boolean,
)

/** Where the game reads its textures from: the converted cache or the game's own files. */
enum class TextureSourceKind(val id: String, val key: String) {
    CACHE("cache", "cache"),
    ORIGINAL("original", "original"),
}
