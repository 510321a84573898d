/*
 * Orders objects with a primary comparator and breaks ties with a secondary comparator applied to
 * a string field. Kind 0 uses the names of installed modules; any other kind uses the relative
 * paths of save entries.
 */
package com.telbeno.mbwarband.game;

import java.util.Comparator;

public final class CompositeComparator implements Comparator {
    // 0 compares installed modules, anything else save entries
    public final int kind;
    public final Comparator primary;
    public final Comparator secondary;

    public CompositeComparator(Comparator primary, Comparator secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int compare;
        switch (kind) {
            case 0:
                compare = primary.compare(obj, obj2);
                // Objects are cast only when the primary comparator returns a tie. For example,
                // two modules tied on the primary order with names "a" and "b" are ordered by
                // secondary.compare("a", "b").
                if (compare == 0) {
                    String name = ((InstalledGameModule) obj).name;
                    String name2 = ((InstalledGameModule) obj2).name;
                    compare = secondary.compare(name, name2);
                }
                return compare;
            default:
                compare = primary.compare(obj, obj2);
                // Same tie-break rule as above, but here both objects must be SavedataEntry and
                // the secondary comparator receives their relative paths.
                if (compare == 0) {
                    String relativePath = ((SavedataEntry) obj).relativePath;
                    String relativePath2 = ((SavedataEntry) obj2).relativePath;
                    compare = secondary.compare(relativePath, relativePath2);
                }
                return compare;
        }
    }
}
