/*
 * Value pairing an InputMode with an ordered list of TouchButtonLayout entries, with equality and
 * hashing over both.
 */
package com.telbeno.mbwarband.game;

import java.util.ArrayList;

// Input mode and the touch control layout.
public final class InputConfigurationState {
    public final InputMode mode;
    /**
     * The list is stored as passed without a copy, so changing it later changes this object's
     * equality and hash.
     */
    public final ArrayList<TouchButtonLayout> touchLayout;

    public InputConfigurationState(InputMode inputMode, ArrayList<TouchButtonLayout> arrayList) {
        this.mode = inputMode;
        this.touchLayout = arrayList;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InputConfigurationState)) {
            return false;
        }
        InputConfigurationState inputConfigurationState = (InputConfigurationState) obj;
        // Mode is compared by identity (!=), not with equals().
        if (this.mode != inputConfigurationState.mode) {
            return false;
        }
        // ArrayList.equals is order-sensitive, so the same buttons in a different order are
        // unequal.
        return this.touchLayout.equals(inputConfigurationState.touchLayout);
    }

    public int hashCode() {
        // Throws NullPointerException if mode or touchLayout is null.
        return ((this.mode.hashCode() * 31) + this.touchLayout.hashCode());
    }

    public String toString() {
        return "InputConfigurationState(mode=" + this.mode + ", touchLayout=" + this.touchLayout + ")";
    }
}
