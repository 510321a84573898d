/*
 * Accepts GameStorage-reported files named *.dds in any letter case; nonEmptyOnly also requires a
 * positive length.
 */
package com.telbeno.mbwarband.game

import java.io.File

class DdsFileFilter(val nonEmptyOnly: Boolean) :
  (File) -> Boolean {
  override fun invoke(file: File): Boolean {
    return GameStorage.isFileAt(file) &&
      (!nonEmptyOnly || GameStorage.lengthOf(file) > 0L) &&
      file.name.endsWith(".dds", ignoreCase = true)
  }
}
