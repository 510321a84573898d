/*
 * Binds JNI functions in the mbtextures library, which is loaded when the object first
 * initialises; ensureTexture opens a descriptor for the source through GameStorage and reports
 * success when the native write, called with mode 0, returns above zero.
 */
package com.telbeno.mbwarband.game

import java.io.File

object TextureCacheNative {
    init { System.loadLibrary("mbtextures") }

    external fun write(
      path: String, descriptor: Int, outputPath: String, sizeCode: Int, flags: Int, mode: Int,
    ): Int

    external fun lastError(): String

    external fun targetOf(path: String): Int

    external fun isCurrent(
      path: String, descriptor: Int, outputPath: String, sizeCode: Int, flags: Int,
    ): Boolean

    @JvmStatic
    fun ensureTexture(
      source: File,
      outputPath: String,
      sizeCode: Int,
      flags: Int,
    ): Boolean =
      GameStorage.withDescriptor(source) { fd ->
        write(
          source.path, fd.fd, outputPath, sizeCode, flags, 0,
        ) > 0
      }
  }
