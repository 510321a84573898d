/*
 * Immutable render scale given as a percent together with a width and height, compared by all
 * three values.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;

public final class RenderResolution {
    public final int percent;
    public final int width;
    public final int height;

    public RenderResolution(int percent, int width, int height) {
        this.percent = percent;
        this.width = width;
        this.height = height;
    }

    @Override
    public final int hashCode() {
        // Starts from percent times 31, mixes in width through the helper, and then adds height
        // last without a further multiplier, following the same field order as equals.
        int result = Integer.hashCode(this.percent) * 31;
        result = StringHelper.hashCombineInt(this.width, result, 31);
        return Integer.hashCode(this.height) + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RenderResolution)) {
            return false;
        }
        RenderResolution renderResolution = (RenderResolution) other;
        return this.percent == renderResolution.percent && this.width == renderResolution.width && this.height == renderResolution.height;
    }

    @Override
    public final String toString() {
        return "RenderResolution(percent=" + this.percent + ", width=" + this.width + ", height=" + this.height + ")";
    }
}
