package input

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/** The capture state that MainActivity routes keys, mouse side buttons and gamepad axes by. */
class InputRouter(@JvmField val sink: Sink) {
    /** Receives each captured key code with its pressed state. */
    fun interface Sink {
        fun onCapturedKey(code: Int, pressed: Boolean)
    }

    /** An axis, or the stronger of two, read as a key that is pressed beyond [threshold]. */
    class AxisBinding(val axis: Int, val scale: Float, val secondAxis: Int, val threshold: Float, val code: Int)

    @Volatile
    var mode = InputMode.OFF

    /** A mouse back press was sent to the page, so the system back that follows is swallowed. */
    @JvmField
    @Volatile
    var backPending = false

    /** Whether each of [axisBindings] is pressed now, in the same order. */
    val axisPressed = BooleanArray(axisBindings.size)

    companion object {
        val axisBindings = listOf(
            AxisBinding(MotionEvent.AXIS_LTRIGGER, 1f, MotionEvent.AXIS_BRAKE, 0.5f, KeyEvent.KEYCODE_BUTTON_L2),
            AxisBinding(MotionEvent.AXIS_RTRIGGER, 1f, MotionEvent.AXIS_GAS, 0.5f, KeyEvent.KEYCODE_BUTTON_R2),
            AxisBinding(MotionEvent.AXIS_HAT_X, -1f, -1, 0.5f, KeyEvent.KEYCODE_DPAD_LEFT),
            AxisBinding(MotionEvent.AXIS_HAT_X, 1f, -1, 0.5f, KeyEvent.KEYCODE_DPAD_RIGHT),
            AxisBinding(MotionEvent.AXIS_HAT_Y, -1f, -1, 0.5f, KeyEvent.KEYCODE_DPAD_UP),
            AxisBinding(MotionEvent.AXIS_HAT_Y, 1f, -1, 0.5f, KeyEvent.KEYCODE_DPAD_DOWN),
        )

        /** A gamepad button, or any key that a gamepad or joystick sends. */
        fun isGamepadKeyEvent(event: KeyEvent): Boolean =
            KeyEvent.isGamepadButton(event.keyCode) ||
                event.isFromSource(InputDevice.SOURCE_GAMEPAD) ||
                event.isFromSource(InputDevice.SOURCE_JOYSTICK)
    }
}
