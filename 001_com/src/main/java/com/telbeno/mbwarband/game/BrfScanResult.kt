package com.telbeno.mbwarband.game

/**
 * Result of one BRF scan, with per-group problems kept in groups.
 */
class BrfScanResult(
    val valid: Boolean,
    val version: Int,
    val revision: Int,
    val missingBrfs: List<String>,
    val fallbackBrfs: List<String>,
    val groups: List<BrfGroupIssue>,
)
