package app.collect;

import app.collections.ArrayItemIterator;
import app.coroutines.CoroutineBlock;
import app.functions.BinaryAction;
import app.iteration.SourceIterator;
import app.sequences.GeneratorIterator;
import app.sequences.Sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class IterableSource implements Sequence {
    public final int kind;
    public final Object source;

    /**
     * The source must match the type that kind casts it to in iterator(), or the cast fails on
     * first iteration.
     */
    public IterableSource(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return new LineIterator((String) this.source);
            case 1: {
                Object[] items = (Object[]) this.source;
                return new ArrayItemIterator(1, items);
            }
            case 2:
                return ((Collection) this.source).iterator();
            case 3:
                return new SourceIterator(this);
            case 4: {
                CoroutineBlock block = (CoroutineBlock) this.source;
                GeneratorIterator generator = new GeneratorIterator();
                // The generator is passed as both arguments before it is returned.
                generator.step = block.create(generator, generator);
                return generator;
            }
            case 5:
                // The same iterator is returned on every call, so this sequence can be traversed
                // only once.
                return (Iterator) this.source;
            default: {
                // Sorted copy of the wrapped sequence.
                Sequence sequence = (Sequence) this.source;
                ArrayList list = new ArrayList<>();
                for (Iterator iterator = sequence.iterator(); iterator.hasNext();) {
                    Object item = iterator.next();
                    list.add(item);
                }
                // Lists of zero or one item skip sorting. Larger lists need mutually Comparable
                // items, or Collections.sort throws.
                if (list.size() > 1) {
                    Collections.sort(list);
                }
                return list.iterator();
            }
        }
    }

    public IterableSource(BinaryAction action) {
        this.kind = 4;
        this.source = (CoroutineBlock) action;
    }
}
