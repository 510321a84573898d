package com.telbeno.mbwarband.game

import java.io.File

/**
 * A texture source file: its file plus its relative path, from which the
 * cache key is built.
 */
data class TextureSource(val file: File, val relative: String) {
    /**
     * Only relative feeds the cache key; file just says where to read.
     */
    override fun toString(): String = "Source(file=$file, relative=$relative)"
}
