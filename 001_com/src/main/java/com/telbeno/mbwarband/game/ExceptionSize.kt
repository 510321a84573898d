package com.telbeno.mbwarband.game

/** How far textures kept at full detail (fonts) may exceed the texture size limit. */
enum class ExceptionSize(val id: String, val key: String) {
    ORIGINAL("original", "original"),
    DOUBLE("double", "double"),
}
