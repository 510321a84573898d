/*
 * Returns whether a value passes an exclusion set: kind 0 tests a string, kind 1 a File, and any
 * other kind passes only regular files whose path is not excluded.
 */
package com.telbeno.mbwarband.game

import java.io.File

class ExcludedPathFilter(val excluded: HashSet<Any?>, val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?) = when (kind) {
        0 -> !excluded.contains(value as String?)
        1 -> !excluded.contains(value as File)
        else -> {
            val file = value!! as File
            file.isFile && !excluded.contains(file.path)
        }
    }
}
