/*
 * Holds one extra action's name, condition and targets, plus optional key labels and a title.
 */
package com.telbeno.mbwarband.game

data class ExtraAction(
    val action: String,
    val condition: String,
    val targets: String?,
    val keyLabel: String? = null,
    val title: String? = null,
    val defaultKey: String? = null,
)
