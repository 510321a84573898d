package com.telbeno.mbwarband.game

// Where the player is on the world map and, approximately, the nearest town by
// straight-line distance. The town fields are null when no town could be matched.
data class WarbandMapLocation(
    val playerX: Float,
    val playerY: Float,
    val nearestTownId: String?,
    val nearestTownName: String?,
    val nearestTownDistance: Float?
)
