/*
 * Decides whether a text view's editor action submits the ChatInputView and consumes the event.
 * Mode 0 reacts to the IME Send action with sendText, and any other mode reacts to Done or a
 * hardware Enter with submit(true).
 */
package com.telbeno.mbwarband.game;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
        // layout must be a ChatInputView, because both branches cast it.
        boolean handled;
        switch (this.mode) {
            case 0:
                // Returning true consumes the event.
                handled = actionId == EditorInfo.IME_ACTION_SEND;
                if (handled) {
                    ((ChatInputView) this.layout).sendText();
                }
                return handled;
            default:
                // A hardware Enter submits on key down only. keyEvent may be null.
                handled = actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                if (handled) {
                    ((ChatInputView) this.layout).submit(true);
                }
                // Returning false for any other action, including an Enter key-up, leaves it to
                // the default handling.
                return handled;
        }
    }
}
