package com.telbeno.mbwarband.game

/**
 * Result of one BRF scan: BRFs loaded, mesh references checked, module.ini resources that are
 * missing or found only through a fallback, and per-group mesh names that no BRF provides.
 */
class BrfScanResult(
    val failed: Boolean,
    val loadedBrfs: Int,
    val checkedMeshes: Int,
    val missingBrfs: List<String>,
    val fallbackBrfs: List<String>,
    val groups: List<ModelGroup>,
)
