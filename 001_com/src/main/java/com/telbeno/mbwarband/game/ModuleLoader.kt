package com.telbeno.mbwarband.game

import java.io.File

/** Loads a file on a [ModuleLoadTask] thread; [state] holds the last outcome (lock: this object). */
object ModuleLoader {
    var state: ModuleLoadState? = null

    fun load(file: File): String = GameStorage.readText(file, Charsets.UTF_8)
}

/** The text that was loaded (null when it failed), whether it failed, and [status] (1: the load has ended). */
data class ModuleLoadState(val text: String?, val failed: Boolean, val status: Int)
