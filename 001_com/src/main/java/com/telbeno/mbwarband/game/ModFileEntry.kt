package com.telbeno.mbwarband.game

import java.io.File

// A mod file with its key and entries.
internal class ModFileEntry(
    val file: File,
    val key: String,
    val entries: ArrayList<ExtraAction>,
    val title: String,
)
