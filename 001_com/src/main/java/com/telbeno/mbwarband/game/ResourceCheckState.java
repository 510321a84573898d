package com.telbeno.mbwarband.game;

/** The resource check: whether it is running, and the report of the last scan (null before the first). */
public final class ResourceCheckState {
    public final boolean running;
    public final BrfScanResult report;

    public ResourceCheckState(boolean running, BrfScanResult report) {
        this.running = running;
        this.report = report;
    }
}
