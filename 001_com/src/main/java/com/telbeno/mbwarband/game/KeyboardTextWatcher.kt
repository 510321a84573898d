/*
 * After every edit, sends the whole field text as code points, with its textColor, to NativeMods,
 * except while teamChat is set or the view is detached.
 */
package com.telbeno.mbwarband.game

import android.text.Editable
import android.text.TextWatcher

class KeyboardTextWatcher(val keyboard: ChatInputView) : TextWatcher
{
  override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit
  override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) = Unit
  override fun afterTextChanged(text: Editable) {
    if (keyboard.teamChat || keyboard.parent == null) return
    NativeMods.instance.keyboardSubmit(keyboard.textColor, keyboard.input.text.toString().codePoints().toArray(), 0)
  }
}
