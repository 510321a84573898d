package com.telbeno.mbwarband.game

import java.io.File

/** A save file and the name it goes by. */
data class ResolvedSave(
    val file: File,
    val fileName: String,
)
