package com.telbeno.mbwarband.game

/** A cached description together with the size, modification time, module stamp and CRC-32 it was computed for. */
data class CachedDescription(
    val entry: SavedataEntry,
    val sizeBytes: Long,
    val modifiedAt: Long,
    val moduleStamp: ModuleStamp,
    val crc32: Long?,
)
