/*
 * A Slot identified only by an int, with value equality, so two instances holding the same number
 * compare equal and hash alike.
 */
package app.ai;

import com.telbeno.mbwarband.game.Slot;

public final class CustomSlot extends Slot {

    public final int slot;

    public CustomSlot(int slot) {
        this.slot = slot;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomSlot)) {
            return false;
        }
        return this.slot == ((CustomSlot) obj).slot;
    }

    @Override
    public final int hashCode() {
        // The hash is derived from the int alone, matching equals.
        return Integer.hashCode(this.slot);
    }

    public final String toString() {
        return "Custom(slot=" + this.slot + ")";
    }
}
