/*
 * Holds a text and a key together with a file, which may be null.
 */
package com.telbeno.mbwarband.game

import java.io.File

class FileTextEntry(
    val file: File?,
    val key: String,
    val text: String,
)
