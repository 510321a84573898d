package com.telbeno.mbwarband.game

import android.content.Context
import java.io.File

/** What the game folder holds, read again after its files changed. */
object GameFolderIndex {
    /** Runs the game-data recognition of [root] again ([ModRecognizer.lastResult]). */
    fun refresh(context: Context, root: File?, wait: Boolean) {
        synchronized(ModRecognizer.lock) { ModRecognizer.recognized = false }
        ModRecognizer.scheduleRecognition(context, root, wait)
    }
}
