package com.telbeno.mbwarband.game

import java.io.File

/**
 * Returns true when the value is not excluded, and kinds other than 0 and 1 also require a regular
 * file.
 */
class ExcludedPathFilter(val excluded: HashSet<Any?>, val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?) = when (kind) {
        0 -> !excluded.contains(p1 as String?)
        1 -> !excluded.contains(p1 as File)
        else -> {
            val file = p1!! as File
            file.isFile && !excluded.contains(file.path)
        }
    }
}
