/*
 * Runs one synthetic tap at x, y: after 80 ms it sends a touchscreen ACTION_DOWN through
 * Instrumentation, waits 80 ms more, then sends the matching ACTION_UP. Any exception is logged
 * rather than thrown.
 */
package com.telbeno.mbwarband.game

import android.os.SystemClock
import android.util.Log
import android.view.InputDevice

/** Injects a tap at ([x], [y]) through Instrumentation: a down and an up event, each after a short delay. */
class MapTapper(controls: TouchControls, val x: Float, val y: Float) : Runnable {
    override fun run() {
        try {
            Thread.sleep(80)
            val instrumentation = android.app.Instrumentation()
            val now = SystemClock.uptimeMillis()
            val source = InputDevice.SOURCE_TOUCHSCREEN
            val down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0)
            down.source = source
            try {
                instrumentation.sendPointerSync(down)
            } finally {
                // Recycling in finally returns the event to the pool even when sending throws.
                down.recycle()
            }
            Thread.sleep(80)
            // The up event reuses the down event's downTime so both belong to one gesture, while
            // its eventTime is taken afresh.
            val up = android.view.MotionEvent.obtain(now, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0)
            up.source = source
            try {
                instrumentation.sendPointerSync(up)
            } finally {
                up.recycle()
            }
        } catch (e: Exception) {
            Log.w("TouchControls", "Could not pass the map tap to the game", e)
        }
    }
}
