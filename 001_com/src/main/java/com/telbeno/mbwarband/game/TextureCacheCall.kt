package com.telbeno.mbwarband.game

import java.io.File

/**
 * Binds a file, key, level and slot, so callers pass only the id.
 */
class TextureCacheCall(
    private val file: File,
    private val key: String,
    private val level: Int,
    private val slot: Int,
    private val mode: Int
) : (Int) -> Any? {
    // mode 0 checks the cached texture, any other mode writes it
    override fun invoke(id: Int): Any? {
        return when (mode) {
            0 -> TextureCacheNative.isCurrent(file.path, id, key, level, slot)
            else -> TextureCacheNative.write(file.path, id, key, level, slot, mode)
        }
    }
}
