/*
 * Works on save games in the app's Savegames folder, all through GameStorage: one check reads a
 * launch plan for the flaw-audit built-in and its folder hooks, and one copy converts between flat
 * backslash-named files and per-folder directories.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import app.bridge.ModLaunchPlan
import java.io.File

internal object SavegameUtils {
    private val folderKeys = setOf("save-folder", "save-backup-folder")

    /**
     * True only for an enabled built-in with id builtin.flaw-audit-fixes that has neither folder
     * hook disabled.
     */
    fun needsFlawAuditFix(plan: ModLaunchPlan): Boolean {
        return plan.builtIns.any { b ->
            b.enabled && b.mod.manifest.id == "builtin.flaw-audit-fixes" &&
                    b.disabledHooks.none { it.symbol in folderKeys }
        }
    }

    /**
     * Copies saves between flat `folder\name.sav` files and per-folder directories in
     * Savegames, skipping targets that are newer; returns the number of files copied.
     */
    fun copySavegames(context: Context, unflatten: Boolean): Int {
        val root = File(context.filesDir, "Savegames")
        // Builds source and target pairs, then counts a pair only when the target is not newer
        // than the source (equal times still copy), its parent exists or is created, and
        // copyReplace succeeds.
        return GameStorage.listChildren(root).orEmpty().flatMap { dir ->
            if (unflatten) {
                if (!GameStorage.isFileAt(dir)) {
                    return@flatMap listOf()
                }
                // Splits at the first backslash, e.g. "Native\slot1.sav" becomes Native/slot1.sav;
                // a name without one gives an empty folder and is skipped.
                val folder = dir.name.substringBefore('\\', "")
                val save = dir.name.substringAfter('\\')
                if (folder.isEmpty() || '\\' in save || !save.lowercase().endsWith(".sav")) {
                    return@flatMap listOf()
                }
                listOf(dir to File(File(root, folder), save))
            } else {
                if (!GameStorage.isDirectoryAt(dir)) {
                    return@flatMap listOf()
                }
                // Folding back skips new_game.sav and writes each save as "dir\name.sav" at the
                // root.
                val saves = GameStorage.listChildren(dir).orEmpty().filter {
                    GameStorage.isFileAt(it) && it.name.lowercase().endsWith(".sav") &&
                            !it.name.equals("new_game.sav", true)
                }
                saves.map { it to File(root, "${dir.name}\\${it.name}") }
            }
        }.count { (src, dst) ->
            !(GameStorage.existsAt(dst) && GameStorage.lastModifiedOf(dst) > GameStorage.lastModifiedOf(src))
                    && dst.parentFile?.let { GameStorage.isDirectoryAt(it) || GameStorage.createDirectories(it) } == true
                    && GameStorage.copyReplace(src, dst, true)
        }
    }
}
