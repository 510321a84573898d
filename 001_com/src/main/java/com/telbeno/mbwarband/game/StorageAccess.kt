package com.telbeno.mbwarband.game

/** Where the game folder is and whether it can be used, as the page shows it. */
data class StorageAccess(
    val granted: Boolean,
    val dataFound: Boolean,
    val dataDetected: Boolean,
    val pcSetup: Boolean,
    val choice: String?,
    val root: String?,
    val needed: Boolean,
)
