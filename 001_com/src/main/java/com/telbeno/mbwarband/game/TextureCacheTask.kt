/*
 * Checks each texture scope built from a launch request, converting textures into the cache
 * through the native helper where needed, and reports per-scope readiness together with the cache
 * directory's size. The task is itself a function that takes a staleness check. It polls that
 * check before any work and again before each texture, and returns null as soon as the check
 * reports true, so a superseded run yields no status.
 */
package com.telbeno.mbwarband.game

import android.util.Log

internal class TextureCacheTask(
    private val cache: TextureCache,
    private val cacheKey: String,
    private val sizeCode: Int,
    private val flags: Int,
    private val request: GameLaunchConfiguration,
) : (() -> Boolean) -> TextureCacheStatus? {
    override fun invoke(stale: () -> Boolean): TextureCacheStatus? {
        if (stale()) return null

        val scopes = cache.buildPackLayers(request)
        val scopeStatuses = try {
            val statuses = ArrayList<TextureScopeStatus>(scopes.size)
            for (scope in scopes) {
                // all stops at the first texture that is neither converted nor backed by a valid
                // cache file, so later textures in that scope are left unprocessed. The return
                // null inside exits invoke itself, not just this lambda.
                val allReady = scope.collectTextures().all { texture ->
                    if (stale()) return null
                    val source = texture.file
                    val target = scope.textureFile(cache.cacheDir(), cacheKey, texture)
                    val targetPath = target.path
                    val converted = TextureCacheNative.ensureTexture(
                        source,
                        targetPath,
                        sizeCode,
                        flags,
                    )
                    // A texture is ready when the native call reports it converted, or otherwise
                    // when isCacheValid accepts the existing target file for this source.
                    converted || TextureCache.isCacheValid(source, target)
                }
                statuses.add(
                    element = TextureScopeStatus(
                        scope = scope.name,
                        ready = allReady,
                    ),
                )
            }
            statuses
        } catch (error: Exception) {
            Log.w("TextureCache", "cache check failed: ${error.message}")
            scopes.map {
                TextureScopeStatus(
                    scope = it.name,
                    ready = false,
                )
            }
        }
        // The size is measured after the conversion loop, so it includes files written during this
        // run.
        val cacheBytes = cache.cacheDir().computeDirectorySize()
        return TextureCacheStatus(
            format = cacheKey,
            checking = false,
            scopes = scopeStatuses,
            cacheBytes = cacheBytes,
        )
    }
}
