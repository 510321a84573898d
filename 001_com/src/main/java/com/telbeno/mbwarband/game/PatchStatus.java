/*
 * Three states of a patch: available, applied, or not applicable.
 */
package com.telbeno.mbwarband.game;

public enum PatchStatus {
    AVAILABLE,
    APPLIED,
    NOT_APPLICABLE
}
