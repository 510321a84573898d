/*
 * Immutable snapshot of a file's directory flag, modification time and length. It defines no
 * equals or hashCode, so instances compare by identity.
 */
package com.telbeno.mbwarband.game;

public final class FileStamp {
    public final boolean isDirectory;
    public final long lastModified;
    public final long length;

    public FileStamp(boolean isDirectory, long lastModified, long length) {
        this.isDirectory = isDirectory;
        this.lastModified = lastModified;
        this.length = length;
    }
}
