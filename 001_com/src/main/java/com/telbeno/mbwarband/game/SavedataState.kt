/*
 * Pairs a storage root path with its saved-game entries.
 */
package com.telbeno.mbwarband.game

data class SavedataState(
    val storageRoot: String,
    val saves: List<SavedataEntry>,
)
