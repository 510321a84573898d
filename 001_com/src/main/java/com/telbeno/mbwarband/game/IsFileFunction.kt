/*
 * A reusable function object that tests whether a path is a regular file.
 */
package com.telbeno.mbwarband.game

import java.io.File

internal object IsFileFunction : (File) -> Boolean {
  override fun invoke(file: File): Boolean = file.isFile
}
