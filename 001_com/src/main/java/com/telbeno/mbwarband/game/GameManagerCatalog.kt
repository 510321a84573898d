/*
 * Groups what a game scan yields: cache root, installed modules, root and available languages, and
 * gamepad textures.
 */
package com.telbeno.mbwarband.game

import java.io.File

data class GameManagerCatalog(
    val cacheRoot: File?,
    val modules: ArrayList<InstalledGameModule>,
    val rootLanguages: LinkedHashSet<String>,
    val availableLanguages: List<String>,
    val gamepadTextures: MutableMap<String, String>,
)
