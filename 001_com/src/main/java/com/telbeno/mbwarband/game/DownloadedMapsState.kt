/*
 * Bundles a maps directory, two status flags and its maps.
 */
package com.telbeno.mbwarband.game

data class DownloadedMapsState(val directory: String, val pendingLocation: Boolean, val gameRunning: Boolean, val maps: List<DownloadedMap>)
