package com.telbeno.mbwarband.game;

public final class DispatchTask implements Runnable {
    public final int mode;
    public final FloatingToast target;

    /**
     * mode 0 shows the toast and 1 removes its view; every other value hides it.
     */
    public DispatchTask(FloatingToast floatingToast, int i) {
        this.mode = i;
        this.target = floatingToast;
    }

    @Override // java.lang.Runnable
    public void run() {
        int i = this.mode;
        FloatingToast floatingToast = this.target;
        switch (i) {
            case 0:
                floatingToast.show();
                return;
            case 1:
                floatingToast.removeView();
                return;
            default:
                floatingToast.hide();
                return;
        }
    }
}
