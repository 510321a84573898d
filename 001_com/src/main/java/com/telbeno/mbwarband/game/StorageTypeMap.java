/*
 * Builds, once at class load, an int table sized by StorageKind's constant count, with 1, 2 and 3
 * in its first three slots.
 */
package com.telbeno.mbwarband.game;

// Ordinal lookup table for switches over StorageKind.
public abstract class StorageTypeMap {
    public static final int[] $SwitchMap$com$telbeno$mbwarband$game$StorageKind;

    static {
        int[] table = new int[StorageKind.values().length];
        try {
            StorageKind type = StorageKind.SDCARD;
            // Catching NoSuchFieldError keeps class initialization from failing, and the slot then
            // stays 0.
            table[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            StorageKind type = StorageKind.SDCARD;
            table[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            StorageKind type = StorageKind.SDCARD;
            table[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$telbeno$mbwarband$game$StorageKind = table;
    }
}
