/*
 * Pairs a code string with a list of values, keeping the list by reference without copying it.
 */
package com.telbeno.mbwarband.game;

import java.util.List;

public final class LocaleGroup {
    public final String code;
    public final List values;

    public LocaleGroup(String code, List values) {
        this.code = code;
        this.values = values;
    }
}
