package com.telbeno.mbwarband.game;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import java.util.Set;

public abstract class TextDirections {

    public static final Object directionRules;

    static {
        Pair[] pairArr = new Pair[2];
        Set of = SetsKt.setOf(new String[]{"ar", "fa", "he", "ur", "ckb", "ku"});
        pairArr[0] = new Pair("rtl", of);
        Set singletonSet = SetsKt.setOf("th");
        pairArr[1] = new Pair("th", singletonSet);
        directionRules = MapsKt.mapOf(pairArr);
    }
}
