/*
 * Runnable that calls one of two GameActivity static helpers with the stored activity and two
 * strings. Mode 0 calls showModTurnedOffFor, and any other mode calls showLauncherUpdateNotice.
 */
package com.telbeno.mbwarband.game;

public final class GameActivityStringTask implements Runnable {
    public final int mode;
    public final GameActivity activity;
    public final String key;
    public final String value;

    public GameActivityStringTask(GameActivity activity, String key, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        // Key and value are passed unchanged in both branches.
        switch (mode) {
            case 0:
                GameActivity.showModTurnedOffFor(activity, key, value);
                break;
            default:
                GameActivity.showLauncherUpdateNotice(activity, key, value);
                break;
        }
    }
}
