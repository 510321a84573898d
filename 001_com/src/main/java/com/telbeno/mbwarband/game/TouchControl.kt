/*
 * Describes one on-screen touch control: its action variants, the scene and conditions it appears
 * under, its current and default position, size, visibility and toggle state, and optional label
 * and colors.
 */
package com.telbeno.mbwarband.game

/**
 * Current x, y, size, shown, toggle and always each sit beside a default counterpart;
 * primaryAction uses variants.first(), so it throws NoSuchElementException if variants is empty.
 */
data class TouchControl(
    val id: String,
    val variants: List<TouchVariant>,
    val scene: String,
    val lookOnly: Boolean,
    val lookOff: Boolean,
    val enabledWhen: String?,
    val optionalWhen: String?,
    val aimHold: Boolean,
    val assignable: Boolean,
    val label: String?,
    val assignedAction: String,
    val customLabel: String = "",
    val title: String? = null,
    val defaultX: Int,
    val defaultY: Int,
    val defaultSize: Int,
    val x: Int,
    val y: Int,
    val size: Int,
    val shown: Boolean,
    val always: Boolean = false,
    val defaultAlways: Boolean = false,
    val toggleOption: Boolean,
    val toggle: Boolean,
    val defaultToggle: Boolean,
    val menuPresentation: Int? = null,
    val color: Int? = null,
    val background: Int? = null,
    val defaultShown: Boolean = true,
) {
    /**
     * The first variant's action.
     */
    val primaryAction: String get() = variants.first().action
}
