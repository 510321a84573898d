/*
 * Runs one of two deferred jobs when invoked, picked by which public constructor built it: mode 0
 * attaches a view as a sub-panel of another view's window, and mode 1 builds a TextureCacheReport.
 * The report job writes each pack layer's textures into the cache and counts per layer what was
 * written, kept or neither. It then scans the cache for orphan files and checks required
 * directories and files under the cache root.
 */
package com.telbeno.mbwarband.game

import android.app.Activity
import android.view.View
import android.view.WindowManager
import java.io.File
import java.util.HashSet

class LazyResult private constructor(val mode: Int, val arg1: Any?, val arg2: Any?, val arg3: Any?, val arg4: Any?) : () -> Any?
{
  constructor(arg1: WindowManager.LayoutParams, arg2: View, arg3: Activity, arg4: View) : this(0, arg1, arg2, arg3, arg4)
  constructor(arg1: GameLaunchConfiguration, arg2: TextureCache, arg3: String?, arg4: Int?) : this(1, arg1, arg2, arg3, arg4)

  override fun invoke(): Any? = when (mode)
  {
    // Mode 0 adds a mod's window as a sub-panel of the game window, as JavaModRuntime's AddWindow does.
    0    -> (arg1 as WindowManager.LayoutParams).let { params ->
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
      params.token = (arg2 as View).windowToken
      (arg3 as Activity).windowManager.addView(arg4 as View, params)
    }
    else ->
      {
      val config = arg1 as GameLaunchConfiguration
      val root = config.cacheRoot?.let(::File)
      val cache = arg2 as TextureCache
      val flags = TextureCache.encodeFlags(config)
      val layers = cache.buildPackLayers(config)
      val sources = layers.associateWith { it.collectTextures().toList() }
      val resolved = HashSet<String>()
      // Stays empty, and resolved stays empty, when format or sizeCode is null, so then every file
      // under a layer folder counts as an orphan.
      var layerReports = emptyList<TextureScopeReport>()
      val format = arg3 as String?
      val sizeCode = arg4 as Int?
      if (format != null && sizeCode != null)
      {
        layerReports = sources.map { (layer, items) ->
          var cachedCount = 0
          var keptCount = 0
          for (source in items)
          {
            val target = layer.textureFile(cache.cacheDir(), format, source)
            // Both the target and its skip marker are recorded so the orphan scan below leaves
            // them alone; matching is by exact path string.
            resolved.add(target.path)
            resolved.add(skipMarkerFile(target).path)
            if (TextureCacheNative.ensureTexture(source.file, target.path, sizeCode, flags)) ++cachedCount
            else if (TextureCache.isCacheValid(source.file, target)) ++keptCount
          }
          // Example: 10 sources with 3 written and 5 still valid leave 2 in the last count.
          TextureScopeReport(layer.name, cachedCount, keptCount, items.size - cachedCount - keptCount)
        }
      }

      val cacheFiles = cache.cacheDir().listFiles().orEmpty()
      val hashDirs = cacheFiles.filter(File::isDirectory)
      val orphans = ArrayList<File>()
      // Files under the cache that no current texture maps to
      hashDirs.forEach { dir -> orphans.addAll(layers.flatMap { layer -> File(dir, layer.name).walkTopDown().filter { it.isFile && it.path !in resolved }.toList() }) }

      // With no layer named main, mainNames is null and every default texture is reported missing.
      val mainLayer = layers.firstOrNull { it.name == "main" }
      val mainNames = mainLayer?.let { layer -> sources.getValue(layer).mapTo(HashSet()) { textureKey(it.relative) } }
      val missingDefault = cache.loadDefaultTextures().filter { mainNames == null || "textures/${textureKey(it)}" !in mainNames }

      val decoderDirs = listOf("main", "main/Textures", "main/CommonRes", "patch", "patch/Data", "patch/Modules", "patch/GLShaders", "patch/GLShadersOptimized")
      val missingDirs = decoderDirs.filter {
        val dir = TextureCache.resolvePath(root, it)
        // A directory counts as present only if it resolves, is a directory and lists at least one
        // name.
        !(dir != null && GameStorage.isDirectoryAt(dir) && !GameStorage.listNames(dir).isNullOrEmpty())
      }
      val dataFiles = listOf("main/CommonRes/core_textures.brf", "main/CommonRes/core_pictures.brf", "patch/GLShaders/techniques.xml")
      val missingFiles = dataFiles.filter {
        val file = TextureCache.resolvePath(root, it)
        // A file counts as present only if it resolves, is a file and is longer than zero bytes.
        !(file != null && GameStorage.isFileAt(file) && GameStorage.lengthOf(file) > 0)
      }
      TextureCacheReport(layerReports, orphans.size, orphans.sumOf { it.length() }, missingDefault, false,
                                           missingDirs + missingFiles,
                                           ArrayList<String>().also { if (root != null) TextureCache.collectFiles(8, root, "", it) })
    }
  }
}
