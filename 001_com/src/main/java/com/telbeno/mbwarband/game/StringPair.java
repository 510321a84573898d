/*
 * Holds a key string and a value string, both fixed at construction.
 */
package com.telbeno.mbwarband.game;

public final class StringPair {
    public final String key;
    public final String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
