/*
 * A single callable object that runs one of five tasks, chosen by kind. first, second and third
 * are untyped inputs that each branch casts to the types it expects, so a wrong combination fails
 * with a ClassCastException when invoked. The tasks are: copying a localization file out of a
 * pack, expanding a matching line into list entries, repairing keys in a regex match, pruning
 * stale files from texture cache folders, and pairing a texture source with its cache file. Kinds
 * 0 and 3 work only through side effects and return Unit. The other kinds return a value.
 */
package com.telbeno.mbwarband.game

import java.io.File
import kotlin.math.abs

class TaskFunction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
        ) : (Any?) -> Any? {
    /**
     * Builds a kind-1 function. Note that the parameters are declared third before second, but
     * they are stored in their own slots.
     */
    constructor(
        first: Array<Pair<String, List<String>>>,
        third: String,
        second: String,
    ) : this(first, second, third, 1)

    override fun invoke(argument: Any?): Any? {
        when (kind) {
            // Copies the pack entry into destination. Because append is false, any existing
            // content there is replaced.
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val destination = argument as File
                @Suppress("UNCHECKED_CAST")
                val archive = first as ModuleLocalization
                @Suppress("UNCHECKED_CAST")
                val selectedModule = second as LocalizationPack
                val archivePath = third as String
                CacheReset.openLocalizationFile(archive.context, selectedModule, archivePath).use { input ->
                    GameStorage.openOutput(destination, append = false).use { output -> input.copyTo(output) }
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val line = argument as String
                val trimmedLine = line.trim()
                val tokens = trimmedLine.split(ModuleDataLoader.whitespacePattern)
                // Only the first four tokens are checked for a token starting with the prefix held
                // in third. The index of the first match becomes the offset given to
                // ListEntryMapper.
                val insertion = (0 until minOf(4, tokens.size)).firstOrNull { tokens[it].startsWith(third as String) }
                // The sequence is lazy, so the entries are mapped only when the caller iterates. A
                // line with no match yields an empty sequence rather than null.
                return insertion?.let { offset ->
                    @Suppress("UNCHECKED_CAST")
                    (first as Array<Pair<String, List<String>>>).asSequence().map<Pair<String, List<String>>, Any?>(ListEntryMapper(offset, second as String, tokens))
                } ?: emptySequence<Any?>()
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val line = argument as MatchResult
                val rawKey = line.groupValues[1]
                val trimmedKey = rawKey.trim()
                @Suppress("UNCHECKED_CAST")
                val exactKeys = first as Set<String>
                @Suppress("UNCHECKED_CAST")
                val extraKeys = second as Set<String>
                @Suppress("UNCHECKED_CAST")
                val unusedKeys = third as MutableSet<String>
                // The rules are checked in order. An exact raw key, or a trimmed key that is an
                // extra key but not an exact key, leaves the match untouched. A key that is exact
                // only after trimming is normalized to its trimmed form. Otherwise the key is
                // matched against unused keys, first by case and then by a one-character edit.
                val uniqueUnusedKey = when {
                    rawKey in exactKeys || (trimmedKey in extraKeys && trimmedKey !in exactKeys) -> null
                    trimmedKey in exactKeys -> trimmedKey
                    else -> unusedKeys.caseVariantOf(trimmedKey) ?: unusedKeys.fuzzyVariantOf(trimmedKey)
                }

                // Each matched unused key is removed, so later matches cannot claim it again. The
                // replacement is the key prefixed with "{".
                return if (uniqueUnusedKey == null) line.value else {
                    unusedKeys.remove(uniqueUnusedKey)
                    "{$uniqueUnusedKey"
                }
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val work = argument as List<Pair<File, File>>
                val cache = first as TextureCache
                @Suppress("UNCHECKED_CAST")
                val scopes = second as List<TextureScope>
                val subdirectory = third as String
                // Lists the extraction directories and their skip marker files as paths to keep.
                val extractedFilePaths = work.flatMap { (_, extractionDirectory) -> arrayOf(extractionDirectory.path, skipMarkerFile(extractionDirectory).path).asList() }.toHashSet()
                for (scope in scopes) {
                    val destinationSubdirectory = File(cache.cacheDir(), "$subdirectory/${scope.name}")
                    // Walking bottom-up handles children before their parents, so a directory
                    // emptied here can then be deleted. File.delete only removes empty
                    // directories, so folders that still hold kept files remain.
                    destinationSubdirectory.walkBottomUp().forEach { file ->
                        if (file.isFile && file.path !in extractedFilePaths) file.delete()
                        if (file.isDirectory) file.delete()
                    }
                }
            }
            else -> {
                val source = argument as TextureSource
                val cache = second as TextureCache
                val scope = first as TextureScope
                // Pairs the source file with its destination inside the cache for this scope and
                // subdirectory.
                return source.file to scope.textureFile(cache.cacheDir(), third as String, source)
            }
        }
        return Unit
    }

    private fun MutableSet<String>.caseVariantOf(key: String): String? {
        // Only keys that hold an upper-case or non-ASCII character qualify. Each position must
        // match exactly, or both characters must be letters where the key character lower-cases to
        // the candidate's or is non-ASCII. For example, "Sword" matches "sword", but "sword" never
        // matches anything. More than one candidate gives null.
        return filter { candidate -> key.length == candidate.length && key.any { it > '\u007f' || it.isUpperCase() } && key.indices.all { key[it] == candidate[it] || key[it].isLetter() && candidate[it].isLetter() && (key[it].lowercaseChar() == candidate[it] || key[it] > '\u007f') } }.singleOrNull()
    }

    // Accepts the only candidate that differs from the key by one substituted, inserted or removed character.
    private fun MutableSet<String>.fuzzyVariantOf(key: String): String? {
        return filter { candidate ->
            val shared = (0 until minOf(key.length, candidate.length)).firstOrNull { key[it] != candidate[it] } ?: minOf(key.length, candidate.length)
            // The key != candidate check runs first. This keeps substring(shared + 1) from running
            // past the end of two identical strings.
            key != candidate && abs(key.length - candidate.length) <= 1 && when {
                key.length == candidate.length -> key.substring(shared + 1) == candidate.substring(shared + 1)
                // An insertion is accepted when the key's tail from shared equals the candidate's
                // tail after the extra character. For example, "o" from "helo" equals "o" from
                // "hello".
                key.length < candidate.length -> key.substring(shared) == candidate.substring(shared + 1)
                else -> key.substring(shared + 1) == candidate.substring(shared)
            }
        }.singleOrNull()
    }
}
