package com.telbeno.mbwarband.game

import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout

/**
 * A text field whose Back key goes to the owning [ChatInputView] on release:
 * mode 0 dismisses it, any other mode submits it.
 */
class ImeEditText(
    private val layout: LinearLayout,
    activity: GameActivity,
    private val mode: Int,
) : EditText(activity) {
    /**
     * Back is taken before the input method sees it. Both press and release are consumed, but
     * action happens only on release.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean = when (mode) {
        0 -> if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The layout must be a ChatInputView, otherwise the cast throws.
            if (event.action == KeyEvent.ACTION_UP) (layout as ChatInputView).dismiss()
            true
        } else super.onKeyPreIme(keyCode, event)
        else -> if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) (layout as ChatInputView).submit(false)
            true
        } else super.onKeyPreIme(keyCode, event)
    }
}
