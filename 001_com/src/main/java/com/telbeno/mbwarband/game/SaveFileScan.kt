package com.telbeno.mbwarband.game

/** Result of scanning a save file: its CRC32 and map location, if found. */
data class SaveFileScan(val crc32: Long?, val mapLocation: WarbandMapLocation?)
