/*
 * Shows a text banner in its own panel window attached to the activity's window. show places a
 * styled TextView in the banner, adds the banner at the top, and posts a slide task to it. hide
 * slides it up over 300 ms, then runs a dispatch task. removeView detaches the banner.
 */
package com.telbeno.mbwarband.game

import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/** A banner over the top of the game: slides in, hides after 5 seconds or on a tap, then goes. */
class FloatingToast(val activity: Activity, val text: String, @JvmField val onDismiss: () -> Unit) {
    val banner = FrameLayout(activity)

    fun show() {
        // Without a window token the activity window is not attached, so nothing is shown.
        val token = activity.window.decorView.windowToken ?: return
        banner.addView(TextView(activity).apply {
            text = this@FloatingToast.text
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xE0181818.toInt())
            setPadding(32, 16, 32, 16)
        })
        banner.visibility = View.INVISIBLE
        banner.setOnClickListener(ClickAction(2, this))
        // FLAG_NOT_FOCUSABLE leaves key input with the game window.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP
        params.token = token
        activity.windowManager.addView(banner, params)
        banner.post(BannerSlideTask(banner, this, 0))
    }

    fun hide() {
        // Moving up by its own height puts the banner just above the top edge.
        banner.animate().translationY(-banner.height.toFloat()).setDuration(300).withEndAction(DispatchTask(this, 1))
    }

    fun removeView() {
        // WindowManager throws if the banner was never added or is already gone, so the failure is
        // swallowed.
        runCatching { activity.windowManager.removeView(banner) }
    }
}
