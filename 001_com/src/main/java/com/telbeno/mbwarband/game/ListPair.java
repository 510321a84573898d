package com.telbeno.mbwarband.game;

import java.util.ArrayList;

/**
 * Plain holder of an owner and a list of items, both set once and never checked for null.
 */
public final class ListPair {
    public final LocalizationFinding owner;
    public final ArrayList<LedgerEntry> items;

    public ListPair(LocalizationFinding localizationFinding, ArrayList<LedgerEntry> arrayList) {
        this.owner = localizationFinding;
        this.items = arrayList;
    }
}
