package app.ai;

import android.speech.tts.Voice;

import app.collect.ModSupportKt;

import java.util.Comparator;

// Orders voices by name, or rules by range start or by descending range width.
public final class SlotComparator implements Comparator {
    public final int kind;

    public SlotComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        // Kind 0 sorts by voice name, kind 1 by range start, and any other kind by width.
        switch (this.kind) {
            case 0:
                return ModSupportKt.compareNullable(((Voice) left).getName(), ((Voice) right).getName());
            case 1:
                return ModSupportKt.compareNullable(((RangedRule) left).range.first, ((RangedRule) right).range.first);
            default:
                // right is passed first so that wider ranges sort first, e.g. width 5 before width
                // 2, where width is last minus first.
                return ModSupportKt.compareNullable(Integer.valueOf(((RangedRule) right).range.last - ((RangedRule) right).range.first), Integer.valueOf(((RangedRule) left).range.last - ((RangedRule) left).range.first));
        }
    }
}
