/*
 * Holds the global touch-input settings: look and aim sensitivity, stick placement, map speeds,
 * assist toggles, and opacity, brightness and theme.
 */
package com.telbeno.mbwarband.game

/**
 * All 19 fields are required, and the constructor checks no ranges.
 */
data class TouchControlSettings(
    val lookSensitivity: Int,
    val invertLook: Boolean,
    val aimSensitivity: Int,
    val invertAttackX: Boolean,
    val holdToAim: Boolean,
    val twoFingerAttack: Boolean,
    val directionalShield: Boolean,
    val stickSize: Int,
    val fixedStick: Boolean,
    val stickX: Int,
    val stickY: Int,
    val mapSpeed: Int,
    val fastTravelSpeed: Int,
    val characterView: Boolean,
    val touchAssist: Boolean,
    val attackPad: Boolean,
    val opacity: Int,
    val brightness: Int,
    val theme: String,
)
