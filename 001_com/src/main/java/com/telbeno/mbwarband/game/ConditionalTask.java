package com.telbeno.mbwarband.game;

// Stops or starts voice input if its state still calls for it.
public final class ConditionalTask implements Runnable {
    public final int mode;
    public final VoiceInput target;

    public ConditionalTask(VoiceInput voiceInput, int i) {
        this.mode = i;
        this.target = voiceInput;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Each branch rechecks state when it runs. mode 0 stops only if not listening; other modes
        // start only when no recognizer exists.
        switch (this.mode) {
            case 0:
                VoiceInput voiceInput = this.target;
                if (!voiceInput.listening) {
                    voiceInput.stop();
                    return;
                }
                return;
            default:
                VoiceInput voiceInput2 = this.target;
                if (voiceInput2.recognizer == null) {
                    voiceInput2.start();
                    return;
                }
                return;
        }
    }
}
