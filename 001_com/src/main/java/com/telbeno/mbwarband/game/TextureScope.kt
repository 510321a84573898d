package com.telbeno.mbwarband.game

import java.io.File
import java.util.Locale

/** A texture's key in its scope: the relative path with '/' separators, lowercased, as the game looks names up. */
fun textureKey(relative: String): String = relative.replace('\\', '/').lowercase(Locale.ROOT)

/**
 * A set of textures gathered from a directory tree:
 * - [name]             — the scope name, part of the cache path
 * - [directory]        — directory whose `Textures` folder is collected
 * - [layerDirectories] — further directories layered over [directory]; earlier entries win
 * - [mapped]           — `(relative path, file)` entries added directly
 * - [base]             — the scope whose textures this one extends
 * - [unlessIn]         — optional directory consulted when filtering the collected textures
 */
data class TextureScope(
    val name: String,
    val directory: File,
    val layerDirectories: List<File>,
    val mapped: List<Pair<String, File>> = emptyList(),
    val base: TextureScope? = null,
    val unlessIn: File? = null,
    /**
     * Directories whose `.dds` files are added under `Textures/`, overriding
     * same-named textures from [directory] and the layers.
     */
    val texturesHd: List<File> = emptyList(),
) {
    /** The cache file that holds the converted texture for [source]. */
    fun textureFile(cacheRoot: File?, format: String, source: TextureSource): File =
        File(cacheRoot, "$format/$name/${textureKey(source.relative)}.tex")

    /**
     * Collect every texture in this scope (including its bases). Later sources
     * replace earlier ones with the same key.
     */
    fun collectTextures(): Sequence<TextureSource> {
        // LinkedHashMap keeps a key at its first-inserted position when its value is replaced, so
        // an overridden texture keeps the order of its earliest source.
        val ordered = LinkedHashMap<String, TextureSource>()
        // Base textures go in first, so every source of this scope replaces a base entry with the
        // same key.
        base?.collectTextures()?.forEach { ordered[textureKey(it.relative)] = it }
        // Directly listed textures.
        directory.loadTextures(false).forEach { ordered[textureKey(it.relative)] = it }
        // Layered over, in reverse order so that the first layer wins.
        for (layer in layerDirectories.asReversed()) {
            // Reversed, so the first layer is written last and its textures replace those of later
            // layers.
            layer.loadTextures(true).forEach { ordered[textureKey(it.relative)] = it }
        }
        // HD texture directories, also in reverse order, mapped under `Textures/`.
        for (dir in texturesHd.asReversed()) {
            GameStorage.openFileTree(dir)
                .filter(DdsFileFilter(true))
                .forEach { file ->
                    val source = TextureSource(file, "Textures/${file.relativeTo(dir).path}")
                    // Every HD file is keyed under "Textures/", whatever its depth below dir.
                    ordered[textureKey(source.relative)] = source
                }
        }
        // Mapped `.dds` files that exist override everything collected so far.
        mapped
            .filter { (rel, file) ->
                rel.endsWith(".dds", true) && GameStorage.isFileAt(file)
            }
            .forEach { (rel, file) -> ordered[textureKey(rel)] = TextureSource(file, rel) }
        // The filter runs after all overrides, so a path that exists under unlessIn is dropped
        // whichever source won it.
        return ordered.values.asSequence().filter { unlessIn == null || !File(unlessIn, it.relative).exists() }
    }

    /**
     * Prints base in full, so a long base chain makes a long string.
     */
    override fun toString(): String =
        "Scope(name=$name, directory=$directory, layerDirectories=$layerDirectories, mapped=$mapped, " +
            "base=$base, unlessIn=$unlessIn, texturesHd=$texturesHd)"

    companion object {
        /** The textures in this directory's `Textures` folder, or none when it has no such folder. */
        fun File.loadTextures(layered: Boolean): Sequence<TextureSource> {
            // A null listing yields no textures rather than an error.
            val candidates = GameStorage.listChildren(this) ?: return emptySequence()
            // Only the first case-insensitive "Textures" match is used; with several such folders,
            // which one wins depends on listing order.
            val dir = candidates.firstOrNull { GameStorage.isDirectoryAt(it) && it.name.equals("Textures", ignoreCase = true) }
                ?: return emptySequence()
            // The relative path keeps the folder's own casing, such as "textures/...".
            val dirName = dir.name
            return GameStorage.openFileTree(dir)
                .filter(DdsFileFilter(layered))
                .map { file ->
                    TextureSource(file, "$dirName/${file.relativeTo(dir).path}")
                }
        }
    }
}
