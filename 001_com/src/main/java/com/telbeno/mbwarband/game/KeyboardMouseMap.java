/*
 * Value pairing an ordered list of GamepadFunction bindings with MouseSettings, compared and
 * hashed over both.
 */
package com.telbeno.mbwarband.game;

import java.util.ArrayList;

// Keyboard/mouse bindings: key functions plus mouse settings.
public final class KeyboardMouseMap {
    /**
     * Kept by reference as given, so mutating the list afterwards changes the results of equals
     * and hashCode.
     */
    public final ArrayList<GamepadFunction> functions;
    public final MouseSettings mouse;

    public KeyboardMouseMap(ArrayList<GamepadFunction> arrayList, MouseSettings mouseSettings) {
        this.functions = arrayList;
        this.mouse = mouseSettings;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyboardMouseMap)) {
            return false;
        }
        KeyboardMouseMap keyboardMouseMap = (KeyboardMouseMap) obj;
        // List equality is order-sensitive, so the same functions in a different order count as
        // different.
        if (!this.functions.equals(keyboardMouseMap.functions)) {
            return false;
        }
        return this.mouse.equals(keyboardMouseMap.mouse);
    }

    public int hashCode() {
        // Standard 31-multiplier combination of the two field hashes. Both fields must be
        // non-null.
        return ((this.functions.hashCode() * 31) + this.mouse.hashCode());
    }

    public String toString() {
        return "KeyboardMouseMap(functions=" + this.functions + ", mouse=" + this.mouse + ")";
    }
}
