/*
 * Immutable RGB colour with a floating flag, compared by all four values. The three-argument
 * constructor sets floating to false.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;

public final class WindowColour {
    public final int red;
    public final int green;
    public final int blue;
    public final boolean floating;

    public WindowColour(int red, int green, int blue) {
        this(red, green, blue, false);
    }

    public WindowColour(int red, int green, int blue, boolean floating) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.floating = floating;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WindowColour)) {
            return false;
        }
        WindowColour windowColour = (WindowColour) other;
        return this.red == windowColour.red && this.green == windowColour.green && this.blue == windowColour.blue && this.floating == windowColour.floating;
    }

    @Override
    public final int hashCode() {
        // The hash starts from red times 31, mixes in green and blue through the helper, and adds
        // Boolean.hashCode(floating) last: 1231 for true and 1237 for false.
        int result = Integer.hashCode(this.red) * 31;
        result = StringHelper.hashCombineInt(this.green, result, 31);
        result = StringHelper.hashCombineInt(this.blue, result, 31);
        return Boolean.hashCode(this.floating) + result;
    }

    @Override
    public final String toString() {
        // The floating field appears under the label "float" in this string.
        return "WindowColour(red=" + this.red + ", green=" + this.green + ", blue=" + this.blue + ", float=" + this.floating + ")";
    }
}
