/*
 * One comparator for three sort orders chosen by kind: voices by name, ranged rules by range
 * start, and any other kind by range width with the widest first.
 */
package app.ai;

import android.speech.tts.Voice;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

// Orders voices by name, or rules by range start or by descending range width.
public final class SlotComparator implements Comparator {
    public final int kind;

    public SlotComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Kind 0 casts both arguments to Voice and other kinds cast to RangedRule, so
                // passing the wrong type throws ClassCastException.
                return ComparisonsKt.compareValues(((Voice) left).getName(), ((Voice) right).getName());
            case 1:
                return ComparisonsKt.compareValues(((RangedRule) left).range.getFirst(), ((RangedRule) right).range.getFirst());
            default:
                // The arguments are swapped, so widths 5 (left) and 2 (right) compare as 2 against
                // 5, which is negative and puts the wider rule first.
                return ComparisonsKt.compareValues(Integer.valueOf(((RangedRule) right).range.getLast() - ((RangedRule) right).range.getFirst()), Integer.valueOf(((RangedRule) left).range.getLast() - ((RangedRule) left).range.getFirst()));
        }
    }
}
