package com.telbeno.mbwarband.game

import android.content.Context
import java.io.File

/** What the game folder holds, read again after its files changed. */
object GameFolderIndex {
    /** Runs the game-data recognition of [root] again ([GameDataRecognizer.lastResult]). */
    fun refresh(context: Context, root: File?, wait: Boolean) {
        synchronized(GameDataRecognizer.lock) { GameDataRecognizer.recognized = false }
        GameDataRecognizer.scheduleRecognition(context, root, wait)
    }
}
