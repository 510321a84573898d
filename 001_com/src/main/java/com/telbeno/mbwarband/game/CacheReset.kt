/*
 * Collects localization packs from bundled assets and installed directories, with an installed
 * pack hiding an asset pack that has the same id. loadLocalizations calls loadPack for each
 * candidate directory and caches each source's list in a volatile field, so later calls skip the
 * scan. openLocalizationFile reads a pack's files from disk or from assets, depending on whether
 * the pack has a root.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import org.json.JSONObject

object CacheReset {
    val idPattern = Regex("[A-Za-z0-9._-]{1,64}")
    val languagePattern = Regex("[a-z]{2,3}(?:-[a-z]{2})?")
    /**
     * Setting one of these to null makes the next loadLocalizations call rescan that source.
     */
    @Volatile var assetPacks: List<LocalizationPack>? = null
    @Volatile var installedPacks: ArrayList<LocalizationPack>? = null
    @Volatile var mapCache: Map<*, *>? = null

    // Installed packs replace bundled asset packs that have the same id.
    fun loadLocalizations(context: Context): ArrayList<LocalizationPack> {
        // A directory whose pack fails to load is dropped by runCatching instead of failing the
        // whole list.
        val installed = installedPacks ?: File(context.filesDir, "library/localization")
            .listFiles { file -> file.isDirectory && idPattern.matches(file.name) }
            .orEmpty()
            .mapNotNull { directory -> runCatching { loadPack(context, directory.name, directory) }.getOrNull() }
            .also { installedPacks = ArrayList(it) }
        val installedIds = installed.mapTo(HashSet()) { it.id }
        val builtIn = assetPacks ?: runCatching {
            context.assets.list("localization").orEmpty()
                .filter(idPattern::matches)
                .mapNotNull { directory -> runCatching { loadPack(context, directory, null) }.getOrNull() }
        }.getOrDefault(emptyList()).also { assetPacks = it }
        // Example: assets hold en and fr and installed holds fr; the result is en from assets
        // followed by the installed fr.
        return ArrayList(builtIn.filterNot { it.id in installedIds} + installed)
    }

    /**
     * singleOrNull yields null both when no pack has the id and when more than one does.
     */
    fun findLocalization(
        context: Context,
        id: String,
    ): LocalizationPack? = loadLocalizations(context).singleOrNull { it.id == id }

    /**
     * Packs without a declared module match any query. A declared "a|b" matches either name,
     * ignoring case, and a null module matches only packs with no declared module.
     */
    fun findByModule(context: Context, module: String?): ArrayList<LocalizationPack> = loadLocalizations(context).filterTo(ArrayList()) { pack ->
        pack.moduleName?.let { declared -> declared.split('|').any { it.equals(module, ignoreCase = true) } } ?: true
    }

    fun loadPack(context: Context, directory: String, installedRoot: File?): LocalizationPack? {
        val descriptor = JSONObject(
            (installedRoot?.let { FileInputStream(File(it, "pack.json")) } ?: context.assets.open("localization/$directory/pack.json")).bufferedReader(Charsets.UTF_8).use { it.readText() },
        )
        val language = descriptor.getString("language").lowercase()
        if (!languagePattern.matches(language)) return null
        // Packs marked as downloads carry only a URL; their files are fetched later.
        val networkOnly = installedRoot == null && descriptor.optString("source") == "download"
        // Only https URLs are kept. A download pack with any other URL ends with no URL and no
        // files, so it is rejected below.
        val networkUrl = descriptor.optString("url").takeIf { networkOnly && it.startsWith("https://") }
        val files = if (networkOnly) emptyList() else if (installedRoot != null) {
            val root = File(installedRoot, "files")
            root.walkTopDown().filter(File::isFile).map { it.relativeTo(root).invariantSeparatorsPath }.toList()
        } else {
            listAssetFiles(context.assets, "localization/$directory/files", "")
        }
        if (networkUrl == null && files.isEmpty()) return null
        return LocalizationPack(directory, descriptor.optString("name").ifBlank { directory }, language, descriptor.optString("module").takeIf(String::isNotBlank), networkUrl, files, installedRoot)
    }

    fun openLocalizationFile(context: Context, pack: LocalizationPack, relativePath: String): InputStream =
        pack.root?.let { FileInputStream(File(it, "files/$relativePath")) } ?: context.assets.open("localization/${pack.id}/files/$relativePath")

    /**
     * Example: files/a.txt and files/sub/b.txt give a.txt and sub/b.txt; an entry with no children
     * counts as a file.
     */
    fun listAssetFiles(assets: AssetManager, directory: String, prefix: String): ArrayList<String> = assets.list(directory).orEmpty().flatMapTo(ArrayList()) { name ->
        val children = assets.list("$directory/$name").orEmpty()
        if (children.isEmpty()) listOf(prefix + name) else listAssetFiles(assets, "$directory/$name", "$prefix$name/")
    }
}
