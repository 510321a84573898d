/*
 * Stores a mode and an untyped target and casts the target on each click, so the target must be a
 * ChatInputView for modes 0 and 1 and a FloatingToast otherwise.
 */
package com.telbeno.mbwarband.game;

import android.view.View;

// Button click handler in ChatInputView / FloatingToast (mode 0=chat/team toggle, 1=send, otherwise dismiss).
public final class ClickAction implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ClickAction(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.mode) {
            case 0:
                ChatInputView chatInputView = (ChatInputView) this.target;
                chatInputView.teamChat = !chatInputView.teamChat;
                // Index 1 picks the team label and 0 the normal one, so chatLabels needs at least
                // two entries.
                int i = chatInputView.teamChat ? 1 : 0;
                chatInputView.sendButton.setText(chatInputView.chatLabels.get(i));
                return;
            case 1:
                ((ChatInputView) this.target).sendText();
                return;
            default:
                FloatingToast floatingToast = (FloatingToast) this.target;
                floatingToast.hide();
                // The toast is hidden before its dismiss callback runs.
                floatingToast.onDismiss.invoke();
                return;
        }
    }
}
