/*
 * Function0 that runs while holding the SaveManager's lock. It validates the gold amount, reads
 * the slot's save, checks an optional trailer, patches the gold value, reinstalls the bytes and
 * returns the refreshed save list. The trailer occupies the last 48 bytes and starts with
 * SaveManager.MAGIC. A little-endian covered length sits at end-40 and a CRC32 of that covered
 * prefix at end-36.
 */
package com.telbeno.mbwarband.game;

import kotlin.jvm.functions.Function0;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

// Writes a gold amount into a save and updates the trailing checksum if the save has one.
public final class GoldSaveWriter implements Function0<Object> {
    public final SaveManager store;
    public final String slot;
    public final int gold;

    public GoldSaveWriter(SaveManager store, String slot, int gold) {
        this.store = store;
        this.slot = slot;
        this.gold = gold;
    }

    @Override
    public Object invoke() {
        // Synchronizing on store serializes this read-modify-write with any other code that locks
        // the same SaveManager.
        synchronized (store) {
            // Accepts 0 through 999,999,999. For example, 1,000,000,000 throws goldOutOfRange
            // before anything is read.
            if (gold < 0 || gold >= 1000000000) {
                throw new IllegalArgumentException("goldOutOfRange");
            }
            SaveSlot readGoldSave = store.readGoldSave(slot);
            byte[] bytes = readGoldSave.bytes;
            int length = bytes.length - 48;
            // A negative length means the save is under 48 bytes and is treated as having no
            // trailer.
            boolean hasChecksumIndex = length >= 0 ? Arrays.equals(Arrays.copyOfRange(bytes, length, SaveManager.MAGIC.length + length), SaveManager.MAGIC) : false;

            ByteBuffer order = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

            if (hasChecksumIndex) {
                // The stored length must equal the trailer's start offset before the CRC is
                // computed. For example, a 1096-byte save must store 1048.
                boolean isChecksumValid = order.getInt(bytes.length - 40) == length;
                if (isChecksumValid) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(bytes, 0, length);
                    isChecksumValid = ((int) crc32.getValue()) == order.getInt(bytes.length - 36);
                }
                // A trailer with a wrong length or CRC aborts before any byte is changed.
                if (!isChecksumValid) {
                    throw new IllegalStateException("saveDamaged");
                }
            }

            // Gold is written as 4 little-endian bytes at the offset readGoldSave reported.
            // ByteBuffer.wrap shares the array, so bytes itself is modified.
            order.putInt(readGoldSave.goldOffset, gold);
            if (hasChecksumIndex) {
                // The CRC is recomputed after the write, over the same 0..length-1 range the check
                // covered, so the trailer matches the patched prefix.
                CRC32 newCrc = new CRC32();
                newCrc.update(bytes, 0, length);
                order.putInt(bytes.length - 36, (int) newCrc.getValue());
            }
            // The patched bytes are written back to the file the slot was read from.
            store.installSave(readGoldSave.file, new ByteArrayInputStream(bytes));
            return store.listSaves();
        }
    }
}
