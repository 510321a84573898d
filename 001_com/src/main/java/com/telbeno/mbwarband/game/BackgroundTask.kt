package com.telbeno.mbwarband.game

import android.content.Context
import java.io.File

/**
 * The game-data recognition that [GameDataRecognizer.scheduleRecognition] starts on its own thread
 * (kind 2): [root] is compared with the [ReferenceManifest] and the report kept as
 * [GameDataRecognizer.lastResult]; without the manifest asset nothing is reported.
 */
class BackgroundTask(val context: Context, val root: File?, val kind: Int) : () -> Unit {
    override fun invoke() {
        val manifest = runCatching { ReferenceManifest.load(context) }.getOrNull() ?: return
        val report = GameDataRecognizer.recognize(root, manifest)
        synchronized(GameDataRecognizer.lock) { GameDataRecognizer.lastResult = report }
    }
}
