package com.telbeno.mbwarband.game

/**
 * A stored report about a game process that ended: its text, the pid, whether the system recorded
 * the exit, and whether it looks like running out of memory or a fatal error the game reported.
 */
class CrashReport(
    val report: String,
    val pid: Int,
    val confirmed: Boolean,
    val outOfMemory: Boolean,
    val fatalError: Boolean,
)
