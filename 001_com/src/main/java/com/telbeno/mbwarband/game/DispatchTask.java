/*
 * Runnable that runs one operation on a FloatingToast chosen by mode: 0 shows it, 1 removes its
 * view, and any other value hides it.
 */
package com.telbeno.mbwarband.game;

public final class DispatchTask implements Runnable {
    public final int mode;
    public final FloatingToast target;

    public DispatchTask(FloatingToast floatingToast, int mode) {
        this.mode = mode;
        this.target = floatingToast;
    }

    @Override // java.lang.Runnable
    public void run() {
        switch (mode) {
            case 0:
                target.show();
                return;
            case 1:
                target.removeView();
                return;
            // Any mode other than 0 or 1 ends up here.
            default:
                target.hide();
                return;
        }
    }
}
