package com.telbeno.mbwarband.game;

import java.util.ArrayList;

/**
 * Plain holder of an owner and a list of items, both set once and never checked for null.
 */
public final class ListPair {
    public final LocalizationFinding owner;
    public final ArrayList items;

    public ListPair(LocalizationFinding localizationFinding, ArrayList arrayList) {
        this.owner = localizationFinding;
        this.items = arrayList;
    }
}
