/*
 * Mutable holder for two flags and a TreeSet of integer indices. The set starts empty and iterates
 * in ascending order.
 */
package com.telbeno.mbwarband.game;

import kotlin.collections.ArraysKt;

import java.util.Set;
import java.util.TreeSet;

public final class IdSetHolder {

    public boolean enabled;
    public boolean locked;
    public final Set<Integer> indices;

    public IdSetHolder() {
        Integer[] initial = new Integer[0];
        TreeSet<Integer> set = new TreeSet<>();
        ArraysKt.toCollection(initial, set);
        enabled = false;
        locked = false;
        indices = set;
    }
}
