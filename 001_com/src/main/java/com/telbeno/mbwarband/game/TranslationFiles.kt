/*
 * Finds per-language translation files under several search roots and merges their key–value lines
 * into one map. The roots are the game folder, the selected module folder, and the game's patch
 * and main subfolders, each searched for a languages folder, then a language code folder, then the
 * named file.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import java.io.File

object TranslationFiles {

    private val ignoredFiles = listOf("launcher.csv", "touch.csv")

    fun isIgnoredFile(fileName: String): Boolean {
        return ignoredFiles.any { it.equals(fileName, ignoreCase = true) }
    }

    fun getLanguageDirs(context: Context): List<File> {
        val gameDir = GameStorage.resolveGameFolder(context)
        // If resolving the selected module throws, the module root is simply left out of the
        // search.
        val moduleDir = runCatching { GameManager(context).getSelectedModuleDir() }.getOrNull()
        val searchRoots = listOfNotNull(
            gameDir,
            moduleDir,
            File(gameDir, "patch"),
            File(gameDir, "main"),
        )
        return searchRoots.map { ModuleDataLoader.findChildFile(it, "languages") ?: File(it, "languages") }
    }

    fun findLanguageFiles(context: Context, code: String, fileName: String): List<File> {
        return getLanguageDirs(context).mapNotNull {
            ModuleDataLoader.findChildFile(ModuleDataLoader.findChildFile(it, code), fileName)
                ?.takeIf { GameStorage.isFileAt(it) }
        }
    }

    fun loadTranslations(context: Context, code: String, fileName: String): Map<String, String> {
        // Files are reversed before merging because map addition lets later entries win. The first
        // root in search order therefore overrides the others: a key present under both the game
        // folder and main takes the game folder's value.
        return findLanguageFiles(context, code, fileName)
            .reversed()
            .fold(emptyMap()) { acc, file -> acc + ModuleDataLoader.readKeyValueLines(file) }
    }
}
