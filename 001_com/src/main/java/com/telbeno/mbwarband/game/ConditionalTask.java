/*
 * Re-checks the VoiceInput state when the task runs, so a posted task does nothing if the state
 * has already changed.
 */
package com.telbeno.mbwarband.game;

// Stops or starts voice input if its state still calls for it.
public final class ConditionalTask implements Runnable {
    public final int mode;
    public final VoiceInput target;

    public ConditionalTask(VoiceInput voiceInput, int mode) {
        this.mode = mode;
        this.target = voiceInput;
    }

    @Override // java.lang.Runnable
    public void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 stops input only when the listening flag is already false.
                if (!target.listening) {
                    target.stop();
                    return;
                }
                return;
            default:
                // Any other mode starts input only when no recognizer is held, so start() is never
                // called while one exists.
                if (target.recognizer == null) {
                    target.start();
                    return;
                }
                return;
        }
    }
}
