/*
 * Localization pack for one language with optional module, download URL and root folder.
 */
package com.telbeno.mbwarband.game

import java.io.File

data class LocalizationPack(
    val id: String,
    val name: String,
    val language: String,
    val moduleName: String?,
    val downloadUrl: String?,
    val files: List<String>,
    val root: File?,
)
