/*
 * Pairs a language with its localization findings and an optional note.
 */
package com.telbeno.mbwarband.game

data class LocalizationReport(
    val language: String,
    val findings: List<LocalizationFinding>,
    val note: String?
)
