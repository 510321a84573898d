package com.telbeno.mbwarband.game

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.view.View
import android.view.WindowManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

/**
 * Builds the launch parameter entries for the native game from a [GameLaunchConfiguration],
 * the resource layers and the device state.
 */
object LaunchConfig {
  fun buildLaunchParams(
    config: GameLaunchConfiguration,
    layerArchives: ArrayList<File>,
  ): Map<String, String> = buildMap {
    // A missing module directory falls back to "Native".
    put("game.module.directory", config.moduleDirectory ?: "Native")
    put("game.language", config.gameLanguage)
    if (layerArchives.isNotEmpty()) {
      // Multi-valued entries put one item per line, so items must not contain a newline.
      put("resource.layers", layerArchives.joinToString("\n"))
    }
    config.baseModuleDirectory?.let { put("resource.base_module", it) }
    if (config.stackedOnBase) put("resource.stacked", "1")
    if (config.resourceMappings.isNotEmpty()) {
      put(
        "resource.mapped",
        config.resourceMappings.entries.joinToString("\n") { (native, source) ->
          "$native|${source.name}"
        },
      )
    }
    if (config.texturesHd.isNotEmpty()) {
      put("resource.textures_hd", config.texturesHd.joinToString("\n"))
    }
    // Scales of 100 or more are left out, so the entry appears only when rendering is reduced.
    if (config.renderScale < 100) put("render.scale", config.renderScale.toString())
    config.multiplayerVersion?.let { put("multiplayer.module_version", it.toString()) }
    // Added last, so texture values replace any earlier entry with the same key.
    config.textureValues.forEach { (key, value) -> put(key.toString(), value.toString()) }
  }

  val hdrTypeNames =
    mapOf(
      Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION to "dolby-vision",
      Display.HdrCapabilities.HDR_TYPE_HDR10 to "hdr10",
      Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS to "hdr10+",
      Display.HdrCapabilities.HDR_TYPE_HLG to "hlg",
    )

  fun Context.getHdrInfo(): Map<String, String> {
    val display =
      getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        ?: return emptyMap()
    // A set, because the display and its mode can report the same type twice.
    val types = buildSet<Int> {
      display.hdrCapabilities?.supportedHdrTypes?.forEach { add(it) }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        display.mode.supportedHdrTypes.forEach { add(it) }
      }
    }
    // Unknown type codes are dropped, e.g. HDR10 plus an unlisted code gives "hdr10".
    val names = types.mapNotNull(hdrTypeNames::get).distinct()
    // Only unrecognised HDR types reported: leave the entry out; no types at all reports an empty value.
    if (names.isEmpty() && types.isNotEmpty()) return emptyMap()
    return mapOf("display.hdr" to names.joinToString(" "))
  }

  fun Context.getResourceModuleArchive(): Map<String, String> =
    runCatching {
        val (offset, length) =
          assets.openFd("multiplayer/native-1174.zip").use { asset -> asset.startOffset to asset.length }
        val target =
          File(
            noBackupFilesDir,
            "native-1174",
          )
        val versionFile = File(target, "version")
        // Reset the directory when its version marker is missing or outdated.
        if (
          versionFile.takeIf(File::isFile)?.readText(Charsets.UTF_8) !=
            "2"
        ) {
          // The marker is written only after the directory is recreated. A failed reset therefore
          // leaves no marker and is retried next launch. Any exception yields an empty map.
          target.deleteRecursively()
          check(target.mkdirs()) { "cannot create $target" }
          versionFile.writeText("2", Charsets.UTF_8)
        }
        mapOf(
          "resource.module_archive" to
            listOf(
                "Native",
                applicationInfo.sourceDir,
                offset.toString(),
                length.toString(),
                target.absolutePath,
              )
              .joinToString("\n"),
        )
      }
      .getOrDefault(emptyMap())

  /**
   * File names and module names share one list, one per line. Blank or newline-containing names
   * are dropped, and if none remain, the entry is omitted.
   */
  fun getMultiplayerModules(modules: List<InstalledGameModule>): Map<String, String> =
    modules
      .map { module -> listOf(File(module.canonicalPath).name, module.moduleName.orEmpty()) }
      .flatten()
      .filter { field -> !field.isBlank() && '\n' !in field }
      .distinct()
      .joinToString("\n")
      .takeIf(String::isNotEmpty)
      ?.let { mapOf("multiplayer.modules" to it) } ?: emptyMap()

  fun Context.getPlayerId(): Map<String, String> =
    runCatching {
        val directory = noBackupFilesDir
        // The fold keeps only the digest's last four bytes, masked non-negative. For example, 80
        // 01 02 03 gives 0x00010203 = 66051.
        val id =
          File(directory, "session.install").takeIf(File::isFile)?.readBytes()?.takeUnless(ByteArray::isEmpty)
            ?.let { salt ->
              MessageDigest.getInstance("SHA-256").digest(salt).fold(0) { id, byte ->
                id shl 8 or (byte.toInt() and 0xFF)
              } and Int.MAX_VALUE
            }
            // Without an install marker, fall back to the directory's creation time in seconds.
            ?: (((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
              Files.readAttributes(directory.toPath(), BasicFileAttributes::class.java).creationTime().toMillis()
              else directory.lastModified()) / 1000L)
              .toInt() and Int.MAX_VALUE)
        // Zero is treated as no id, and the entry is omitted.
        if (id == 0) emptyMap<String, String>() else mapOf("multiplayer.player_id" to id.toString())
      }
      .getOrDefault(emptyMap())
}

/** Links the downloaded multiplayer maps (filesDir/maps) to the game folder's maps folder, moving what is there. */
fun GameStorage.linkSceneStorage(context: Context) {
  val link = File(context.filesDir, "maps")
  val target = File(resolveGameFolder(context), "maps")
  val linked = runCatching { OsConstants.S_ISLNK(Os.lstat(link.path).st_mode) }.getOrDefault(false)
  if (linked && Os.readlink(link.path) == target.absolutePath) return
  check(target.isDirectory || target.mkdirs()) { "cannot create $target" }
  if (!linked) link.listFiles()?.forEach { check(it.renameTo(File(target, it.name))) { "cannot move ${it.name}" } }
  check(!link.exists() && !linked || link.delete()) { "cannot replace $link" }
  Os.symlink(target.absolutePath, link.path)
}

/** Gives the maps a plain writable folder in the app's files again. */
fun GameStorage.resetSceneDir(context: Context) {
  val dir = File(context.filesDir, "maps")
  if (runCatching { OsConstants.S_ISLNK(Os.lstat(dir.path).st_mode) }.getOrDefault(false)) dir.delete()
  dir.mkdirs()
}

/** Writes the mods' game settings into rgl_config.txt; returns how many values changed. */
fun GameStorage.applyOverrides(context: Context, values: Map<String, String>): Int {
  val config = openGameConfig(context)
  val current = config.read().entries.associate { it.key to it.value }
  val changed = values.filter { (key, value) -> current[key] != value }
  config.update(changed)
  return changed.size
}

/**
 * The game version the engine starts as: a session's or prepared multiplayer version, else 1170
 * for Native when the resource-overrides archive (native-1174.zip) is ready, else 0.
 */
fun GameStorage.resolveHostVersion(
  singleplayerModuleDirectory: String?,
  preparedMultiplayerVersion: Int?,
  sessionVersion: Int?,
  customServerSettings: Map<String, String>?,
  resourceArchiveReady: Boolean,
): Int = sessionVersion?.takeIf { it > 0 } ?: preparedMultiplayerVersion
  ?: if (resourceArchiveReady && customServerSettings == null && (singleplayerModuleDirectory ?: "Native") == "Native") 1170 else 0

/** Asks for the display mode the game runs in for an overlay window. */
fun GameStorage.applyDisplayMode(view: View, params: WindowManager.LayoutParams, mode: android.view.Display.Mode) {
  params.preferredDisplayModeId = mode.modeId
}
