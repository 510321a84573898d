/*
 * Immutable record of one downloaded map: id, name, byte count, modified value, recovered flag.
 */
package com.telbeno.mbwarband.game

data class DownloadedMap(
    val id: String,
    val name: String,
    val bytes: Long,
    val modified: Long,
    val recovered: Boolean,
)
