/*
 * Exposes File.getAbsolutePath as a shared function value.
 */
package com.telbeno.mbwarband.game

import java.io.File

object GetAbsolutePathFunction {
    val instance: (File) -> String = File::getAbsolutePath
}
