package com.telbeno.mbwarband.game

/**
 * Equality and hashCode cover every field. The maps and lists are compared by content.
 */
data class GameLaunchConfiguration(
    val cacheRoot: String?,
    val modulePath: String?,
    val moduleDirectory: String?,
    val gameLanguage: String,
    val launchPatches: LinkedHashMap<*, *>,
    val resourcePacks: ArrayList<*>,
    val baseModuleDirectory: String?,
    val stackedOnBase: Boolean,
    val textureValues: Map<*, *>,
    val localizationLayers: List<*>,
    val libraryLayers: List<*>,
    val resourceMappings: Map<*, *>,
    val texturesHd: List<*>,
    val renderScale: Int,
    val multiplayerVersion: Int?,
)
