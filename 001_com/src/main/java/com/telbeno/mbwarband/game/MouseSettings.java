/*
 * Immutable pair of mouse sensitivity and Y-axis inversion, compared by value.
 */
package com.telbeno.mbwarband.game;

public final class MouseSettings {
    public final int sensitivity;
    public final boolean invertY;

    public MouseSettings(int sensitivity, boolean invertY) {
        this.sensitivity = sensitivity;
        this.invertY = invertY;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MouseSettings)) {
            return false;
        }
        MouseSettings mouseSettings = (MouseSettings) other;
        return this.sensitivity == mouseSettings.sensitivity && this.invertY == mouseSettings.invertY;
    }

    @Override
    public final int hashCode() {
        // Example: sensitivity 5 with invertY true gives 5*31 + Boolean.hashCode(true) = 155 +
        // 1231 = 1386.
        return (Integer.hashCode(this.sensitivity) * 31) + Boolean.hashCode(this.invertY);
    }

    @Override
    public final String toString() {
        return "MouseSettings(sensitivity=" + this.sensitivity + ", invertY=" + this.invertY + ")";
    }
}
