/*
 * Holds a LocalizationFinding together with a list of LedgerEntry items.
 */
package com.telbeno.mbwarband.game;

import java.util.ArrayList;

public final class AppliedFix {
    public final LocalizationFinding owner;
    public final ArrayList<LedgerEntry> items;

    public AppliedFix(LocalizationFinding owner, ArrayList<LedgerEntry> items) {
        this.owner = owner;
        this.items = items;
    }
}
