package com.telbeno.mbwarband.game

import java.io.File

/** PC game data made fit for the mobile engine by the library's mobile patch. */
object PcDataPatcher {
    /** Whether the mobile patch was applied to [root]: it leaves `patch/mobile-patch.txt` (FileStore). */
    fun isPatched(root: File): Boolean = GameDataRecognizer.findFile(root, "patch/mobile-patch.txt") != null
}
