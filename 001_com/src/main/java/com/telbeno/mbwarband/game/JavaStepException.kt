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

/** The innermost cause's class and message; a missing class of a sandboxed mod says so. */
fun describeError(error: Throwable, installed: InstalledMod): String {
    var cause = error
    while (cause.cause != null && cause.cause !== cause) cause = cause.cause!!
    val text = "${cause.javaClass.simpleName}: ${cause.message.orEmpty()}"
    return if (installed.isClean() && cause is ClassNotFoundException) "$text (not available to sandboxed mods)" else text
}
