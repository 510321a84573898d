/*
 * Stores a Path with its bounding box computed once at construction, so later edits to the path
 * leave the bounds unchanged.
 */
package com.telbeno.mbwarband.game;

import android.graphics.Path;
import android.graphics.RectF;

// A path together with its precomputed bounds.
public final class PathBounds {
    public final Path path;
    public final RectF bounds;

    public PathBounds(Path path) {
        this.path = path;
        RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        this.bounds = rectF;
    }
}
