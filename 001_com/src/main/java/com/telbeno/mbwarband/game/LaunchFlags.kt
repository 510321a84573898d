package com.telbeno.mbwarband.game

import java.util.concurrent.atomic.AtomicBoolean

/** Flags of a game launch started from the tool page. */
object LaunchFlags {
    /** Set when the tool has asked for the game to start. */
    @JvmField
    val launchRequested = AtomicBoolean(false)
}
