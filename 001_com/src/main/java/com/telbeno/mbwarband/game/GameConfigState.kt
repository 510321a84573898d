package com.telbeno.mbwarband.game

// Snapshot of a game config file: its path, access flags, parsed entries, error and defaults.
data class GameConfigState(
    val path: String,
    val exists: Boolean,
    val readable: Boolean,
    val writable: Boolean,
    val entries: List<GameConfigEntry>,
    val error: String? = null,
    val defaults: Map<String, Any?>? = null,
)
