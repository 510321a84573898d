package com.telbeno.mbwarband.game

// Inspected texture: its format plus an optional note.
internal data class InspectedTexture(val format: String, val note: String?)
