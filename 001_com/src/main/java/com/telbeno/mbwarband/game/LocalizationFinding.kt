/*
 * One translation issue for a language and availability; count, label, reason, files default
 * empty.
 */
package com.telbeno.mbwarband.game

data class LocalizationFinding(
    val id: String,
    val kind: TranslationIssueKind,
    val language: String,
    val state: ModAvailability,
    val count: Int = 0,
    val label: String? = null,
    val reason: String? = null,
    val files: List<String> = emptyList(),
)
