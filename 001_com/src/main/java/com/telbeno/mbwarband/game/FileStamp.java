package com.telbeno.mbwarband.game;

public final class FileStamp {
    public final boolean exists;
    public final long lastModified;
    public final long length;

    public FileStamp(boolean exists, long lastModified, long length) {
        this.exists = exists;
        this.lastModified = lastModified;
        this.length = length;
    }
}
