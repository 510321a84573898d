package com.telbeno.mbwarband.game;

// Ordinal lookup table for switches over StorageType.
public abstract class StorageTypeMap {
    public static final int[] $SwitchMap$com$telbeno$mbwarband$game$StorageType;

    static {
        // Entries are indexed by ordinal and hold case numbers 1..3. An entry whose constant is
        // missing stays 0.
        int[] table = new int[StorageType.values().length];
        try {
            StorageType type = StorageType.SDCARD;
            table[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            StorageType type = StorageType.SDCARD;
            table[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            StorageType type = StorageType.SDCARD;
            table[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$telbeno$mbwarband$game$StorageType = table;
    }
}
