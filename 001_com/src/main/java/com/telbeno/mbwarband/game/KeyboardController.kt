/*
 * Shows the in-game text line: it loads the keyboard text and password flag from NativeMods into
 * one reused ChatInputView and, on first use, adds it as a panel over the game window. teamChat is
 * held true while the text is set because KeyboardTextWatcher skips edits then, so this load is
 * not sent back as typed input.
 */
package com.telbeno.mbwarband.game

import android.graphics.PixelFormat
import android.os.Build
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager

class KeyboardController(val activity: GameActivity) {
  val windowManager: WindowManager = activity.windowManager
  val density = activity.resources.displayMetrics.density
  /**
   * Reads inputMode when it runs, not when it is created, so set inputMode before the runnable
   * executes.
   */
  val keyboardRunnable = Runnable { showTextLine(inputMode) }
  var inputLine: ChatInputView? = null
  var inputMode = 0
  var keyboardShown = false
  @Volatile
  var addingView = false

  fun showTextLine(mode: Int) {
    val codePoints = NativeMods.instance.keyboardText()
    val line = inputLine ?: ChatInputView(this).also { inputLine = it }
    val text = String(codePoints, 0, codePoints.size)
    val password = NativeMods.instance.keyboardPassword()
    line.textColor = mode
    line.input.inputType =
      if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      else InputType.TYPE_CLASS_TEXT
    line.sendButton.visibility = if (ModRuntimeLauncher.aiModActive && !password && line.voiceInput.availability.get()) View.VISIBLE else View.GONE
    line.sendButton.alpha = 0.6f
    line.teamChat = true
    line.input.setText(text)
    line.teamChat = false
    val input = line.input
    input.setSelection(input.text.length)
    // Only a view without a parent is added; later calls just refresh the text and field type of
    // the panel already attached.
    if (line.parent == null) {
      val owner = line.owner as KeyboardController
      val decorView = owner.activity.window.decorView
      val windowToken = decorView.windowToken
      // With no window token the view stays unattached and nothing is logged.
      if (windowToken != null) {
        // Panel over the top of the game window that keeps the soft keyboard open
        val params = WindowManager.LayoutParams((decorView.width * 0.6f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
          WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        params.token = windowToken
        // Example: a 1920 by 1080 decor view gives a 1152 px wide panel placed 86 px below the
        // top.
        params.y = (decorView.height * 0.08f).toInt()
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) DisplayCutoutCompat.enableShortEdgeCutout(params)
        GameStorage.applyDisplayMode(line, params, owner.activity.displayMode())
        // Raised before addView; this method lowers it again only when addView throws.
        owner.addingView = true
        try {
          owner.windowManager.addView(line, params)
          line.input.requestFocus()
        }
        catch (error: RuntimeException) {
          owner.addingView = false
          Log.w("VirtualKeyboard", "Could not open the text line", error)
        }
      }
    }
  }
}
