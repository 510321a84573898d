/*
 * File filter that accepts only files whose name ends with the exact, case-sensitive suffix .pb.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.io.FileFilter

class PbFileFilter : FileFilter {
    override fun accept(file: File): Boolean {
        val name = file.name
        return name.endsWith(".pb")
    }
}
