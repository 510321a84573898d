/*
 * Plain holder for two maps, one keyed by key and one by path, plus lists of added and removed
 * entries. The constructor stores the given references without copying them.
 */
package com.telbeno.mbwarband.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class CacheIndex {
    public final LinkedHashMap byKey;
    public final ArrayList added;
    public final ArrayList removed;
    public final LinkedHashMap byPath;

    public CacheIndex(LinkedHashMap byKey, ArrayList added, ArrayList removed, LinkedHashMap byPath) {
        this.byKey = byKey;
        this.added = added;
        this.removed = removed;
        this.byPath = byPath;
    }
}
