/*
 * Adapts several source types to a Kotlin Sequence, chosen by kind. Kind 0 splits a String into
 * lines, 1 walks an array, 2 a Collection, 3 reads lines from a BufferedReader and 4 builds a
 * sequence from a Function2. Kind 5 hands back a stored Iterator, and any other kind yields a
 * sorted copy of a wrapped Sequence.
 */
package app.collect;

import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class IterableSource implements Sequence {
    public final int kind;
    public final Object source;

    public IterableSource(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return StringsKt.lineSequence((String) this.source).iterator();
            case 1: {
                return ArrayIteratorKt.iterator((Object[]) this.source);
            }
            case 2:
                return ((Collection) this.source).iterator();
            case 3:
                // The reader is consumed as lines are read, so a second iteration sees only what
                // is left.
                return TextStreamsKt.lineSequence((BufferedReader) this.source).iterator();
            case 4: {
                return SequencesKt.iterator((Function2) this.source);
            }
            case 5:
                // The same Iterator object is returned on every call, so this sequence can be
                // walked only once.
                return (Iterator) this.source;
            default: {
                // Sorted copy of the wrapped sequence.
                Sequence sequence = (Sequence) this.source;
                ArrayList list = new ArrayList<>();
                // The whole wrapped sequence is drained into memory before the first element is
                // returned.
                for (Iterator iterator = sequence.iterator(); iterator.hasNext();) {
                    Object item = iterator.next();
                    list.add(item);
                }
                // Sorting casts elements to Comparable, so mixed or non-comparable items throw;
                // empty and single-item lists skip the sort.
                if (list.size() > 1) {
                    Collections.sort(list);
                }
                return list.iterator();
            }
        }
    }

    public IterableSource(Function2 action) {
        this.kind = 4;
        this.source = action;
    }
}
