/*
 * Routes a view click to the owning ChatInputView. Mode 0 submits the input, and any other mode
 * toggles the owner's voice input.
 */
package com.telbeno.mbwarband.game;

import android.view.View;

// Click listener that either submits or toggles voice input.
public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final ChatInputView owner;

    public ClickHandler(ChatInputView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        switch (mode) {
            case 0:
                this.owner.submit(true);
                return;
            default:
                VoiceInput voiceInput = this.owner.voiceInput;
                // A non-null recognizer counts as a running session, so the click stops it.
                // Otherwise the active flag is reset to false before a new session starts.
                if (voiceInput.recognizer != null) {
                    voiceInput.stop();
                    return;
                } else {
                    voiceInput.active = false;
                    voiceInput.start();
                    return;
                }
        }
    }
}
