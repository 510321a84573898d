/*
 * Runnable that calls one GameActivity static helper on the stored activity. Selector 0 calls
 * installTouchControlsFor, and any other selector calls runLauncherUpdateCheck.
 */
package com.telbeno.mbwarband.game;

public final class GameActivityTask implements Runnable {
    public final int selector;
    public final GameActivity activity;

    public GameActivityTask(GameActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (selector) {
            case 0:
                GameActivity.installTouchControlsFor(activity);
                break;
            // Every non-zero selector falls through to here.
            default:
                GameActivity.runLauncherUpdateCheck(activity);
                break;
        }
    }
}
