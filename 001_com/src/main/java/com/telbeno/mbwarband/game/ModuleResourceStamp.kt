package com.telbeno.mbwarband.game

/** One module file: its name, how large it is, and when it last changed. */
data class ModuleResourceStamp(
    val name: String,
    val sizeBytes: Long,
    val modifiedAt: Long,
)
