/*
 * Holds three untyped values, fixed at construction and read through public fields.
 */
package com.telbeno.mbwarband.game;

public final class Triple {
    public final Object first;
    public final Object second;
    public final Object third;

    public Triple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
