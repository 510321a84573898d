/*
 * Produces a lazy sequence over a directory, handing subdirectories to GameStorage.openFileTree
 * and yielding plain children directly.
 */
package com.telbeno.mbwarband.game

import java.io.File

class DirectoryScanCoroutine(private val root: File) {
    // The root first, then every file below it
    fun scan(): Sequence<File> = sequence {
        yield(root)
        // When listChildren returns null, the sequence holds only the root.
        val children = GameStorage.listChildren(root) ?: return@sequence
        for (child in children) {
            if (GameStorage.isDirectoryAt(child)) {
                yieldAll(GameStorage.openFileTree(child))
            } else {
                yield(child)
            }
        }
    }
}
