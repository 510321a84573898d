/*
 * Bundles one input action's key slot, display label, condition, presentation ids and behaviour
 * flags as an immutable value.
 */
package com.telbeno.mbwarband.game

/**
 * When no targets value is given, it is built from slot, so slot 3 gives "key:3"; menuPresentation
 * and battleButton stay null unless passed.
 */
data class KeyBinding(
    val action: String,
    val slot: Int,
    val name: String,
    val label: String,
    val condition: String,
    val presentations: List<Int>,
    val presentationOnly: Boolean,
    val closes: Boolean,
    val defaultInput: Boolean,
    val menuPresentation: Int? = null,
    val toggle: Boolean = false,
    val targets: String = "key:$slot",
    val battleButton: Int? = null,
    val overlayShortcut: Boolean = false,
)
