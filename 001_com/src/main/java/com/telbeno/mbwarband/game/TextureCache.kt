/*
 * Picks the texture format for the cache, builds the texture scopes (a main tree and a module
 * tree, each layered with localization, library and pack roots plus resource overrides), and runs
 * background jobs that build, check, audit or clear the cache. Settings and the remembered
 * automatic format live in the "texture_formats" preferences. Job results land in the volatile
 * status, audit and inspection fields, which textureState bundles with the current conversion
 * progress. buildTextureCache blocks overlapping builds through TextureConversion.converting, and
 * checkTextureCache compares GameStorage.textureVersion so a version bump during a check makes its
 * result stale.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.diagnostics.NamedThreadFactory
import java.io.File

// Texture format choice, texture cache validity and the source trees the cache is built from.
class TextureCache(val context: Context) {

    fun cacheDir(): File = GameStorage.getTextureCacheDir(context)

    fun preferences(): SharedPreferences = GameStorage.getPreferences(context, "texture_formats")

    // "auto" is resolved once from the GPU's supported formats and remembered; null means the original textures.
    fun resolveFormat(settings: TextureSettings): String? {
        // Example: "auto" with nothing stored, on a GPU supporting ETC2 but neither ASTC 4×4 nor
        // both DXT formats, detects "etc2", stores it under automatic_format2 and returns "etc2".
        val format = settings.format
        if (format == "original") return null
        if (format != "auto") return format
        val stored = preferences().getString("automatic_format2", null)
        if (stored != null) {
            return if (stored != "original") stored else null
        }
        // With no GL info or no supported format it returns null without storing anything, so
        // detection runs again on the next call.
        val formats = GlInfo.current()?.probes ?: emptyList()
        val names = formats.filter { it.supported }.mapTo(LinkedHashSet()) { it.format }
        if (names.isEmpty()) return null
        // Order matters: a GPU with DXT1, DXT5 and ASTC 4×4 keeps the original textures.
        val detected = when {
            "DXT1" in names && "DXT5" in names -> "original"
            "ASTC 4\u00d74" in names -> "astc4x4"
            "ETC2" in names -> "etc2"
            else -> "etc1"
        }
        // "original" is stored as well, so later calls return null without probing again.
        preferences().edit().putString("automatic_format2", detected).apply()
        return if (detected != "original") detected else null
    }

    fun buildPackLayers(config: GameLaunchConfiguration): List<TextureScope> {
        // A failed pack extraction is logged and treated as no packs, so the scopes are still
        // built from the other roots.
        val installed = runCatching { extractResourcePacks(context, config.resourcePacks) }
        installed.exceptionOrNull()?.let {
            Log.w("TextureCache", "could not install resource packs for texture cache", it)
        }
        val packPaths = installed.getOrDefault(emptyList())
        // Roots keep the order localization, library, then packs; entries that are not directories
        // are dropped.
        val packRoots = (config.localizationLayers + config.libraryLayers + packPaths).map { File(it) }.filter { it.isDirectory }

        // Overrides grouped by module name; null holds the ones outside Modules/.
        val overrides = LinkedHashMap<String?, MutableList<Pair<String, File>>>()
        for ((key, value) in config.resourceMappings) {
            // Example: "Modules/Native/Textures/a.dds" gives module "Native" and relPath
            // "Textures/a.dds"; "Data/x.dds" gives module null and relPath "Data/x.dds".
            val module = if (key.startsWith("Modules/", ignoreCase = true)) key.substringAfter('/').substringBefore('/') else null
            val relPath = if (key.startsWith("Modules/", ignoreCase = true)) key.substringAfter('/').substringAfter('/') else key
            overrides.getOrPut(module) { ArrayList() }.add(relPath to value)
        }

        val gamePath = config.cacheRoot
        // Without a cache root there is no main scope.
        val main = if (gamePath != null) {
            TextureScope(
                "main", File(gamePath, "main"), packRoots, overrides[null] ?: emptyList(),
                texturesHd = config.texturesHd.map { File(it) },
            )
        } else null

        val modulePath = config.modulePath
        val moduleName = config.moduleDirectory
        val module = if (modulePath != null && moduleName != null) {
            val moduleRoots = packRoots.map { File(it, "Modules/$moduleName") }
            val moduleOverrides = overrides[moduleName] ?: emptyList()
            val baseName = config.baseModuleDirectory
            // The base module is looked up beside the module folder and used only if it is a
            // directory.
            val baseDir = baseName?.let { File(File(modulePath).parentFile, it).takeIf(GameStorage::isDirectoryAt) }
            val base = when {
                baseName == null || baseDir == null -> null
                // A stacked base needs the main folder for unlessIn, so it is dropped when there
                // is no cache root.
                config.stackedOnBase && gamePath == null -> null
                else -> TextureScope(
                    "base/$baseName", baseDir, packRoots.map { File(it, "Modules/$baseName") },
                    unlessIn = if (!config.stackedOnBase) null else File(gamePath, "main"),
                )
            }
            // The module scope exists only when both the module path and its directory name are
            // known.
            TextureScope("module/$moduleName", File(modulePath), moduleRoots, moduleOverrides, base = base)
        } else null

        return listOfNotNull(main, module)
    }

    fun loadSettings(): TextureSettings {
        val prefs = preferences()
        // Unknown or missing values fall back to "auto", CACHE, 0, ORIGINAL and true; a negative
        // max size becomes 0.
        val format = prefs.getString("format", null)?.takeIf { it in formats } ?: "auto"
        val source = TextureSourceKind.entries.firstOrNull { it.key == preferences().getString("source", null) }
            ?: TextureSourceKind.CACHE
        val maxSize = preferences().getInt("max_size", 0).coerceAtLeast(0)
        val exceptionSize = ExceptionSize.entries.firstOrNull { it.key == preferences().getString("exception_size", null) }
            ?: ExceptionSize.ORIGINAL
        val logMemory = preferences().getBoolean("log_memory", true)
        return TextureSettings(format, source, maxSize, exceptionSize, logMemory)
    }

    /**
     * One texture path per line, trimmed, with blank lines skipped.
     */
    fun loadDefaultTextures(): List<String> =
        context.assets.open("textures/android_main_textures.txt").bufferedReader(Charsets.UTF_8).use { reader ->
            reader.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }

    // The state the texture jobs leave behind, read by textureState().
    @Volatile var status = TextureCacheStatus(null, false, emptyList(), null)
    @Volatile var audit = TextureCacheAudit(false, null)
    @Volatile var inspection = InspectionState()

    fun currentSettings(): TextureSettings = loadSettings()

    fun saveSettings(settings: TextureSettings) {
        preferences().edit().putString("format", settings.format).putString("source", settings.source.key)
            .putInt("max_size", settings.maxSize).putString("exception_size", settings.exceptionSize.key)
            .putBoolean("log_memory", settings.logMemory).apply()
    }

    fun textureState(recognition: GameRecognitionState): TextureState =
        TextureState(loadSettings(), status, TextureConversion.current(), audit, recognition, inspection)

    /** The format key the cache is kept under; "original" when the textures keep their own format. */
    fun formatKey(): String = resolveFormat(loadSettings()) ?: "original"

    /** Starts the cache build unless one is running; the bridge's cancel stops it through TextureConversion.cancelRequested. */
    fun buildTextureCache(config: GameLaunchConfiguration) {
        // Only one build runs; a call while converting returns at once. The counters are reset
        // before the thread starts so progress starts from zero.
        if (!TextureConversion.converting.compareAndSet(false, true)) return
        TextureConversion.cancelRequested.set(false)
        TextureConversion.convertedCount.set(0)
        TextureConversion.failedCount.set(0)
        TextureConversion.totalCount = 0
        // Format and scopes are fixed here, so settings changed during the build do not affect it.
        val format = formatKey()
        val scopes = ArrayList(buildPackLayers(config))
        val task = TextureCacheBuildTask(ModTask(this, scopes, format), sizeCode(loadSettings()), encodeFlags(config),
            TextureCacheHelper(context, 1), TaskFunction(this, scopes, format, 3))
        NamedThreadFactory(3).newThread(task).start()
    }

    /** Checks every scope in the background; a build finishing meanwhile makes the result stale. */
    fun checkTextureCache(config: GameLaunchConfiguration) {
        // The version is read under textureLock before the job starts; the lambda given to the
        // check turns true once the version changes.
        val version = synchronized(GameStorage.textureLock) { GameStorage.textureVersion }
        status = status.copy(checking = true)
        val check = TextureCacheTask(this, formatKey(), sizeCode(loadSettings()), encodeFlags(config), config)
        NamedThreadFactory(3).newThread {
            val result = runCatching { check { GameStorage.textureVersion != version } }.getOrNull()
            // A failed check keeps the previous status but clears the checking flag.
            status = result ?: status.copy(checking = false)
        }.start()
    }

    /** Audits the cache against the game folder in the background. */
    fun analyzeTextures(config: GameLaunchConfiguration) {
        // The previous report stays visible while the audit runs.
        val previous = audit.report
        audit = TextureCacheAudit(true, previous)
        val job = LazyResult(config, this, formatKey(), sizeCode(loadSettings()))
        NamedThreadFactory(3).newThread {
            // A failed audit is logged and replaced by an empty report.
            audit = TextureCacheAudit(false, runCatching { job() as TextureCacheReport }.getOrElse {
                Log.w("TextureCache", "texture audit failed", it)
                TextureCacheReport(emptyList(), 0, 0L, emptyList(), true, emptyList(), emptyList())
            })
        }.start()
    }

    fun clearTextureCache(config: GameLaunchConfiguration) {
        // The cache is deleted before the version bump, so a check started earlier sees the
        // change; status then lists every scope as not built with size 0.
        cacheDir().deleteRecursively()
        synchronized(GameStorage.textureLock) { GameStorage.textureVersion++ }
        status = TextureCacheStatus(formatKey(), false, buildPackLayers(config).map { TextureScopeStatus(it.name, false) }, 0L)
    }

    companion object {
        /**
         * The size limit handed to the native converter: maxSize, with bit 0 set when exception
         * textures may be twice that size instead of keeping their own.
         */
        fun sizeCode(settings: TextureSettings): Int =
            settings.maxSize or (if (settings.exceptionSize == ExceptionSize.DOUBLE) 1 else 0)

        /**
         * Compared with the stamp file's contents in isCacheValid; a different value invalidates
         * existing caches.
         */
        const val version: String = "2:1"

        /**
         * Matched against lowercased names: "wse" counts at the start or after a non-letter, so
         * "my_wse" matches but "mywse" does not.
         */
        @JvmField val excludedPattern = Regex("(^|[^a-z])wse|script.?enhancer")
        @JvmField val excludedNames = setOf("lua", "msfiles", "module_config.ini", "module_controls.ini", "resource_blacklist.txt")
        @JvmField val formats = listOf("original", "auto", "astc4x4", "astc6x6", "astc8x8", "astc10x10", "etc2", "etc1")
        @JvmField val maxSizes = listOf(0, 4096, 2048, 1024, 512, 256)

        /**
         * Bit 0 for flipping uncompressed textures, bit 1 for aligning NPOT textures; both set
         * gives 3.
         */
        fun encodeFlags(config: GameLaunchConfiguration): Int =
            (if (config.launchPatches["flipUncompressedTextures"] == true) 1 else 0) or
                (if (config.launchPatches["alignNpotTextures"] == true) 2 else 0)

        // Resolves a '/'-separated path below dir, falling back to a case-insensitive match per part.
        fun resolvePath(dir: File?, relPath: String): File? {
            // Example: for "Textures/Foo.dds" an exact "Textures" child is used if it exists, else
            // the first child named "textures" in any case; once a part is missing the result
            // stays null.
            var current = dir
            for (part in relPath.split('/')) {
                current = current?.let { root ->
                    val direct = File(root, part).takeIf(GameStorage::existsAt)
                    direct ?: GameStorage.listChildren(root)?.firstOrNull { it.name.equals(part, ignoreCase = true) }
                }
            }
            return current
        }

        // The cache is valid when its stamp file is not older than the source and holds the current version.
        fun isCacheValid(source: File, cacheDir: File): Boolean {
            val stamp = skipMarkerFile(cacheDir)
            if (!stamp.isFile) return false
            val stampTime = stamp.lastModified()
            // A stamp older than the source means the source changed after the cache was built.
            if (stampTime < GameStorage.lastModifiedOf(source)) return false
            // A read failure compares null with the version, so the cache counts as invalid.
            return runCatching { GameStorage.readText(stamp, Charsets.UTF_8) }.getOrNull() == version
        }

        // Collects up to 8 relative paths of excluded entries, descending into main, patch
        // and patch/modules/native while depth allows.
        fun collectFiles(depth: Int, dir: File, prefix: String, paths: ArrayList<String>) {
            // Children are sorted by name so the same eight paths are collected on every run.
            for (c in (GameStorage.listChildren(dir) ?: arrayOf()).sortedWith(compareBy { it.name })) {
                if (paths.size >= 8) break
                val rel = "$prefix${c.name}"
                val lower = c.name.lowercase()
                // Excluded entries are recorded but never descended into.
                if (excludedPattern.containsMatchIn(lower) || lower in excludedNames || lower.endsWith("_template.ini")) {
                    paths.add(rel)
                    continue
                }
                if (GameStorage.isDirectoryAt(c) && depth > 0) {
                    val rl = rel.lowercase()
                    // Example: "patch/modules/native/x" is entered, "patch/modules/other" is not;
                    // at the top level only main and patch are entered.
                    val descend = if (rl.startsWith("patch/modules/")) {
                        rl.substringAfter("patch/modules/").substringBefore('/') == "native"
                    } else {
                        rl == "main" || rl == "patch" || rl.startsWith("main/") || rl.startsWith("patch/")
                    }
                    if (descend) collectFiles(depth - 1, c, "$rel/", paths)
                }
            }
        }
    }

}
