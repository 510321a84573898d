package com.telbeno.mbwarband.game

import java.io.File

/**
 * Binds a file, key, size code and flags, so callers pass only the file descriptor.
 */
class TextureCacheCall(
    private val file: File,
    private val key: String,
    private val sizeCode: Int,
    private val flags: Int,
    private val mode: Int
) : (Int) -> Any? {
    // mode 0 checks the cached texture, any other mode writes it
    override fun invoke(descriptor: Int): Any? {
        return when (mode) {
            0 -> TextureCacheNative.isCurrent(file.path, descriptor, key, sizeCode, flags)
            else -> TextureCacheNative.write(file.path, descriptor, key, sizeCode, flags, mode)
        }
    }
}
