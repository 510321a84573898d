package com.telbeno.mbwarband.game

/** A module folder together with the stamps of its files. */
data class ModuleStamp(
    val directoryPath: String?,
    val resources: ArrayList<ModuleResourceStamp>,
)
