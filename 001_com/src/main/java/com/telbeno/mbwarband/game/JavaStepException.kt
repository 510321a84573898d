package com.telbeno.mbwarband.game

import app.bridge.InstalledMod

/** Failure of a Java-side step for an installed mod; [installedId] identifies that mod. */
class JavaStepException(
    installed: InstalledMod, step: String, cause: Throwable,
) : IllegalStateException("Java part, $step: " + describeError(cause, installed), cause) {
    /**
     * The id is copied at construction, so handlers need no InstalledMod reference.
     */
    val installedId: String = installed.manifest.id
}
