/*
 * Runnable that picks one call by mode. Mode 0 runs GameActivity.killProcessAfterDelay, 1 sends
 * the game.action touch action at (0, 0), and any other mode runs aiRunOrder with a null order.
 */
package com.telbeno.mbwarband.game;

public final class NativeCallTask implements Runnable {
    public final int mode;

    public NativeCallTask(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                GameActivity.killProcessAfterDelay();
                break;
            case 1:
                NativeMods.instance.touchAction("game.action", 0.0f, 0.0f);
                break;
            default:
                NativeMods.instance.aiRunOrder(null);
                break;
        }
    }
}
