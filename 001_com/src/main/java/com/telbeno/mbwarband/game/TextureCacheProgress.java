/*
 * Immutable snapshot of texture cache progress: converted count, total, failures and whether the
 * build is still running, compared by all four values. The constructor takes done, total, failed,
 * running in that order, while equals, hashCode and toString put running first.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;

public final class TextureCacheProgress {
    public final boolean running;
    public final int done;
    public final int total;
    public final int failed;

    public TextureCacheProgress(int done, int total, int failed, boolean running) {
        this.running = running;
        this.done = done;
        this.total = total;
        this.failed = failed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextureCacheProgress)) {
            return false;
        }
        TextureCacheProgress textureCacheProgress = (TextureCacheProgress) other;
        return this.running == textureCacheProgress.running && this.done == textureCacheProgress.done && this.total == textureCacheProgress.total && this.failed == textureCacheProgress.failed;
    }

    @Override
    public final int hashCode() {
        // The hash starts from Boolean.hashCode(running) times 31 (1231*31 when true), then mixes
        // in done and total through the helper, and adds failed last without a multiplier.
        int result = Boolean.hashCode(this.running) * 31;
        result = StringHelper.hashCombineInt(this.done, result, 31);
        result = StringHelper.hashCombineInt(this.total, result, 31);
        return Integer.hashCode(this.failed) + result;
    }

    @Override
    public final String toString() {
        return "TextureCacheProgress(running=" + this.running + ", done=" + this.done + ", total=" + this.total + ", failed=" + this.failed + ")";
    }
}
