/*
 * Adapts either a regex MatchResult or a List to Kotlin's AbstractList, and the kind field set by
 * the chosen constructor picks the behaviour. Every override switches on kind. In kind 0, index i
 * maps to group(i), and the search methods turn away non-String arguments before the base class's
 * scan runs. In kind 1, index i maps to source index lastIndex - i, and iteration is handed to a
 * reversed view of the source. The size is read from the source on every call, so the view follows
 * later changes to the wrapped list.
 */
package app.collect;

import kotlin.collections.AbstractList;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.MatchResult;

/**
 * Read-only list view: kind 0 exposes the groups of a match, kind 1 exposes a list in reverse order.
 */
public final class GroupOrReversedList extends AbstractList {
    public final int kind;
    public final Object source;

    public GroupOrReversedList(List source) {
        this.kind = 1;
        this.source = source;
    }

    public GroupOrReversedList(MatchResult match) {
        this.kind = 0;
        this.source = match;
    }

    @Override
    public final int getSize() {
        switch (this.kind) {
            case 0:
                // groupCount does not count group 0, the whole match, so one is added: a pattern
                // with two groups gives a size of 3.
                return ((MatchResult) this.source).groupCount() + 1;
            default:
                return ((List) this.source).size();
        }
    }

    @Override
    public boolean contains(Object obj) {
        switch (this.kind) {
            case 0:
                // Elements in kind 0 are always Strings, because get maps null to "", so any other
                // type cannot match and the scan is skipped.
                if (!(obj instanceof String)) {
                    return false;
                }
                return super.contains(obj);
            default:
                return super.contains(obj);
        }
    }

    @Override
    public final Object get(int i) {
        switch (this.kind) {
            case 0:
                String group = ((MatchResult) this.source).group(i);
                // A group that took no part in the match comes back null, and it is reported as ""
                // so the list never holds null.
                return group == null ? "" : group;
            default:
                // With a source of size 4, lastIndex is 3, so get(0) reads source[3] and get(3)
                // reads source[0]; a negative i fails the check instead of reaching the source.
                if (i >= 0 && i <= CollectionsKt.getLastIndex(this)) {
                    return ((List) this.source).get(CollectionsKt.getLastIndex(this) - i);
                }
                throw new IndexOutOfBoundsException("Element index " + i + " must be in range [" + new IntRange(0, CollectionsKt.getLastIndex(this)) + "].");
        }
    }

    @Override
    public int indexOf(Object obj) {
        switch (this.kind) {
            case 0:
                if (!(obj instanceof String)) {
                    return -1;
                }
                return super.indexOf(obj);
            default:
                return super.indexOf(obj);
        }
    }

    @Override
    public Iterator iterator() {
        switch (this.kind) {
            case 1:
                // Iteration walks a reversed view directly rather than calling get per element,
                // which would redo the index mapping.
                return CollectionsKt.asReversed((List) this.source).listIterator(0);
            default:
                return super.iterator();
        }
    }

    @Override
    public int lastIndexOf(Object obj) {
        switch (this.kind) {
            case 0:
                if (!(obj instanceof String)) {
                    return -1;
                }
                return super.lastIndexOf(obj);
            default:
                return super.lastIndexOf(obj);
        }
    }

    @Override
    public ListIterator listIterator() {
        switch (this.kind) {
            case 1:
                return CollectionsKt.asReversed((List) this.source).listIterator(0);
            default:
                return super.listIterator();
        }
    }

    @Override
    public ListIterator listIterator(int i) {
        switch (this.kind) {
            case 1:
                // The position i counts in this view's reversed order, so listIterator(0) starts
                // at the source's last element.
                return CollectionsKt.asReversed((List) this.source).listIterator(i);
            default:
                return super.listIterator(i);
        }
    }
}
