package com.telbeno.mbwarband.game;

import app.collect.ModSupportKt;
import app.collections.CollectionUtils;
import app.collections.SetUtils;
import app.core.Pair;

import java.util.Set;

public abstract class TextDirections {

    public static final Object directionRules;

    static {
        Pair[] pairArr = new Pair[2];
        Set of = SetUtils.setOf(new String[]{"ar", "fa", "he", "ur", "ckb", "ku"});
        pairArr[0] = new Pair("rtl", of);
        Set singletonSet = ModSupportKt.singletonSet("th");
        pairArr[1] = new Pair("th", singletonSet);
        directionRules = CollectionUtils.mapOf(pairArr);
    }
}
