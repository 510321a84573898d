/*
 * Static table mapping two rule names to the language codes they cover: "rtl" to six right-to-left
 * codes, and "th" to Thai alone.
 */
package com.telbeno.mbwarband.game;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import java.util.Set;

public abstract class TextDirections {

    /**
     * Declared as Object, so readers must cast it to a map before use. It is built once, when the
     * class is initialized.
     */
    public static final Object directionRules;

    static {
        Pair[] rules = new Pair[2];
        Set rtlLanguages = SetsKt.setOf(new String[]{"ar", "fa", "he", "ur", "ckb", "ku"});
        rules[0] = new Pair("rtl", rtlLanguages);
        Set thaiLanguages = SetsKt.setOf("th");
        rules[1] = new Pair("th", thaiLanguages);
        directionRules = MapsKt.mapOf(rules);
    }
}
