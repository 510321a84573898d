/*
 * Converts one texture, first through TextureCacheNative.ensureTexture and otherwise through
 * TextureCacheCall on the source file's descriptor, and keeps shared progress counters that
 * current snapshots.
 */
package com.telbeno.mbwarband.game

import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object TextureConversion {
    @JvmField val converting = AtomicBoolean(false)
    @JvmField @Volatile var totalCount = 0
    @JvmField val cancelRequested = AtomicBoolean(false)
    @JvmField val convertedCount = AtomicInteger()
    @JvmField val failedCount = AtomicInteger()

    @JvmStatic
    fun convertTexture(source: File, destination: File, sizeCode: Int, flags: Int) {
        val native = TextureCacheNative
        val key = destination.path
        if (native.ensureTexture(source, key, sizeCode, flags)) return // the native converter handled it
        // Result 1 writes TextureCache.version to the skip marker file for the destination,
        // creating its folders and ignoring write errors; 0 does nothing and any other code counts
        // as a failure.
        when (GameStorage.withDescriptor(source) { TextureCacheCall(source, key, sizeCode, flags, 1)(it.fd) } as Int) {
            0 -> {
            }
            1 -> {
                try {
                    skipMarkerFile(destination).apply { parentFile?.mkdirs() }.writeText(TextureCache.version)
                } catch (ignored: Throwable) {
                }
            }
            else -> {
                failedCount.incrementAndGet()
                Log.w("TextureCache", "conversion failed: " + native.lastError())
            }
        }
    }

    /**
     * Each counter is read separately, so the snapshot may mix values from moments apart.
     */
    fun current(): TextureCacheProgress = TextureCacheProgress(convertedCount.get(), totalCount, failedCount.get(), converting.get())
}
