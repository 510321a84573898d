/*
 * Mode 0 sends a drag direction only while a drag is armed, mode 1 toggles attack, and any other
 * mode marks a long press and drives the native map.
 */
package com.telbeno.mbwarband.game;

// Delayed actions posted for TouchControlView, selected by mode.
public final class TouchControlTask implements Runnable {
    public final int mode;
    public final TouchControlView target;

    public TouchControlTask(TouchControlView target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The check runs when the task fires, so a drag disarmed during the delay sends
                // nothing.
                if (this.target.dragArmed) {
                    this.target.sendDirection(-1);
                }
                return;
            case 1:
                this.target.toggleAttack();
                return;
            default:
                // The flag is set before the native calls, and map follow is enabled before
                // touchMapHome runs.
                this.target.longPressFired = true;
                NativeMods.instance.touchMapFollow(true);
                NativeMods.instance.touchMapHome();
                return;
        }
    }
}
