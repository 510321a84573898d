package com.telbeno.mbwarband.game

import java.io.File

/** Writes the files of the library's mobile patch into the game folder (FileStore kind 2). */
object PatchInstaller {
    /** The only file names, lowercased, that a mobile patch may write or patch. */
    val patchableFileNames: Set<String> = setOf(
        "module.ini", "actions.txt", "conversation.txt", "dialog_states.txt", "factions.txt", "info_pages.txt",
        "item_kinds1.txt", "map_icons.txt", "menus.txt", "meshes.txt", "mission_templates.txt", "music.txt",
        "particle_systems.txt", "parties.txt", "party_templates.txt", "postfx.txt", "presentations.txt", "quests.txt",
        "scene_props.txt", "scenes.txt", "scripts.txt", "simple_triggers.txt", "skills.txt", "skins.txt", "sounds.txt",
        "tableau_materials.txt", "triggers.txt", "troops.txt", "variables.txt",
    )

    /** The counts of the last patch applied in this process, shown in the launcher state. */
    var lastResult: PatchResult? = null

    /** Writes a file of the patch's files/ section, making its folder when missing. */
    fun writeFile(target: File, bytes: ByteArray) {
        target.parentFile?.let { check(GameStorage.createDirectories(it)) { "could not create ${it.name}" } }
        GameStorage.writeBytes(target, bytes)
    }

    /**
     * Replaces a file the game folder already holds with the patch's version, keeping the first
     * original as <file>.bak; false when it was kept (missing, or already the same).
     */
    fun patchFile(target: File, bytes: ByteArray): Boolean {
        if (!GameStorage.isFileAt(target) || GameStorage.readBytes(target).contentEquals(bytes)) return false
        GameStorage.copyReplace(target, File(target.path + ".bak"), false)
        GameStorage.writeBytes(target, bytes)
        return true
    }
}
