package com.telbeno.mbwarband.game

// Snapshot of a module patch and its install status.

data class ModulePatchState(
    val patch: ModulePatch,
    val status: PatchStatus,
)
