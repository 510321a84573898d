package com.telbeno.mbwarband.game;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

// Keyboard IME submit handler in ChatInputView.
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int mode;
    public final LinearLayout layout;

    public EditorActionHandler(LinearLayout linearLayout, int mode) {
        this.mode = mode;
        this.layout = linearLayout;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled;
        switch (this.mode) {
            case 0:
                // 4 is the IME send action. Returning true consumes the event.
                handled = actionId == 4;
                if (handled) {
                    ((ChatInputView) this.layout).sendText();
                }
                return handled;
            default:
                // 6 is the IME done action. Key code 66 with action 0 is Enter being pressed, so a
                // hardware Enter submits on key down only. keyEvent may be null.
                handled = actionId == 6 || (keyEvent != null && keyEvent.getKeyCode() == 66 && keyEvent.getAction() == 0);
                if (handled) {
                    ((ChatInputView) this.layout).submit(true);
                }
                return handled;
        }
    }
}
