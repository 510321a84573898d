/*
 * Three states a mod can be in: available, applied or unavailable.
 */
package com.telbeno.mbwarband.game;

public enum ModAvailability {
    AVAILABLE,
    APPLIED,
    UNAVAILABLE
}
