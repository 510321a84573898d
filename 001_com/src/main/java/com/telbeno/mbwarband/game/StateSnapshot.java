package com.telbeno.mbwarband.game;

public final class StateSnapshot {
    public final boolean changed;
    public final BrfScanResult state;

    public StateSnapshot(boolean changed, BrfScanResult state) {
        this.changed = changed;
        this.state = state;
    }
}
