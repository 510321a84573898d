/*
 * Immutable value holding four stick options: stick swap, inverted look, look sensitivity and dead
 * zone. Equality and hashing are field by field.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;

// Gamepad stick assignment and tuning.
public final class GamepadSticks {
    public final boolean swap;
    public final boolean invertLook;
    public final int lookSensitivity;
    public final int deadZone;

    public GamepadSticks(boolean swap, boolean invertLook, int lookSensitivity, int deadZone) {
        this.swap = swap;
        this.invertLook = invertLook;
        this.lookSensitivity = lookSensitivity;
        this.deadZone = deadZone;
    }

    public int hashCode() {
        // Folds swap, invertLook and lookSensitivity through StringHelper with factor 31, then
        // adds deadZone's hash without a further multiply. Objects that are equal under equals()
        // get equal hashes, because every field used here is also compared there.
        return Integer.hashCode(this.deadZone) + StringHelper.hashCombineInt(this.lookSensitivity, StringHelper.hashCombineBoolean(this.invertLook, Boolean.hashCode(this.swap) * 31, 31), 31);
    }

    /**
     * Compares all four fields in declaration order, and instanceof returns false for null.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GamepadSticks)) {
            return false;
        }
        GamepadSticks gamepadSticks = (GamepadSticks) obj;
        if (this.swap != gamepadSticks.swap) {
            return false;
        }
        if (this.invertLook != gamepadSticks.invertLook) {
            return false;
        }
        if (this.lookSensitivity != gamepadSticks.lookSensitivity) {
            return false;
        }
        return this.deadZone == gamepadSticks.deadZone;
    }

    public String toString() {
        return "GamepadSticks(swap=" + this.swap + ", invertLook=" + this.invertLook + ", lookSensitivity=" + this.lookSensitivity + ", deadZone=" + this.deadZone + ")";
    }
}
