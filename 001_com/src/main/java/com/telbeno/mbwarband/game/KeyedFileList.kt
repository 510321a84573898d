/*
 * Holds a key together with a file and a list of files, either of which may be null.
 */
package com.telbeno.mbwarband.game

import java.io.File

class KeyedFileList(
    val file: File?,
    val key: String,
    val files: List<File>?,
)
