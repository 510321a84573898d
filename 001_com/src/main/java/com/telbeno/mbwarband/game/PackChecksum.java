/*
 * Immutable size and CRC pair compared by value, so two checksums match only when both numbers
 * agree.
 */
package com.telbeno.mbwarband.game;

public final class PackChecksum {
    public final long size;
    public final long crc;

    public PackChecksum(long size, long crc) {
        this.size = size;
        this.crc = crc;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PackChecksum)) {
            return false;
        }
        PackChecksum packChecksum = (PackChecksum) other;
        return this.size == packChecksum.size && this.crc == packChecksum.crc;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode combines the upper and lower 32 bits. For example, size 10 with crc 0
        // gives 10*31 + 0 = 310.
        return (Long.hashCode(this.size) * 31) + Long.hashCode(this.crc);
    }

    @Override
    public final String toString() {
        return "PackChecksum(size=" + this.size + ", crc=" + this.crc + ")";
    }
}
