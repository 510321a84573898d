/*
 * Immutable bundle of settings for starting the game: module, base-module and cache paths,
 * language, launch patches, resource packs and mappings, layer lists, texture values, render scale
 * and an optional multiplayer version.
 */
package com.telbeno.mbwarband.game

import java.io.File

data class GameLaunchConfiguration(
    val cacheRoot: String?,
    val modulePath: String?,
    val moduleDirectory: String?,
    val gameLanguage: String,
    val launchPatches: LinkedHashMap<*, *>,
    val resourcePacks: ArrayList<String>,
    val baseModuleDirectory: String?,
    val stackedOnBase: Boolean,
    val textureValues: Map<*, *>,
    val localizationLayers: List<String>,
    val libraryLayers: List<String>,
    val resourceMappings: Map<String, File>,
    val texturesHd: List<String>,
    val renderScale: Int,
    val multiplayerVersion: Int?,
)
