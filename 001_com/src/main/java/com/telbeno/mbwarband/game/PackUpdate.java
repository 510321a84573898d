/*
 * Stateless patch code: every instance equals every other, and hashCode returns a fixed constant
 * to stay consistent with that.
 */
package com.telbeno.mbwarband.game;

public final class PackUpdate implements PatchCode {

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PackUpdate)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -1910658335;
    }

    @Override
    public final String toString() {
        return "PackUpdate(pack=ru-native)";
    }
}
