/*
 * Draws an on-screen movement pad and turns touches into NativeMods calls according to
 * owner.scene. In scene 2 every finger drives the map: one finger pans after a 10 dp slop, two
 * fingers pan, rotate and zoom around their midpoint, and quick taps send map info or, when
 * doubled, start a MapTapper thread. In other scenes the first qualifying finger owns the knob,
 * which moveKnob clamps to the pad radius and reports as a normalized vector, and one more finger
 * drags the look. onDraw shows the pad only in scenes 1 and 4 and times its fade from releaseTime,
 * which the touch code sets.
 */
package com.telbeno.mbwarband.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

// Touch pad over the game view: a joystick knob at the lower left (a fixed disc in the
// compact layout), drag to look with another finger, and pan, pinch and tap gestures on the map.
class VirtualPadView(private val owner: TouchControls) : View(owner.activity), Toggleable {
    /**
     * Backs the Toggleable state; the JvmName keeps its generated setter from clashing with
     * View.setPressed.
     */
    @set:JvmName("setPadPressed") var pressed = false
    /**
     * Read once at construction, so a changed fixedStick setting only takes effect in a new view.
     */
    private val compact = owner.settings.settings.fixedStick

    /**
     * Pointer id that owns the knob, or -1 when no finger holds it; knobCenter is the knob's
     * origin and knobX/knobY the clamped finger position.
     */
    private var knobPointer = -1
    private var knobCenterX = 0f
    private var knobCenterY = 0f
    private var knobX = 0f
    private var knobY = 0f
    private var knobActive = false
    // where and when the knob finger went down, for tap detection
    private var startX = 0f
    private var startY = 0f
    private var startTime = 0L
    /**
     * Set both when the knob is pressed and when it is released, so onDraw measures the fade-in
     * and the fade-out from it.
     */
    private var releaseTime = 0L
    /**
     * The one finger that drives the look: dragX, dragY and dragTime hold its previous sample, and
     * the dragStart fields hold its down point for tap detection.
     */
    private var dragPointer = -1
    private var dragX = 0f
    private var dragY = 0f
    private var dragTime = 0L
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var dragStartTime = 0L
    private var dragMoved = false
    /**
     * Used in scene 2 only: the previous single tap, for double-tap detection.
     */
    private var lastTapTime = 0L
    private var lastTapX = 0f
    private var lastTapY = 0f
    /**
     * Scene 2 baseline from the previous event: the tracked point, its time, the two-finger span
     * and angle, and how many fingers were down.
     */
    private var lastMoveTime = 0L
    private var lastX = 0f
    private var lastY = 0f
    private var pinchDistance = 0f
    private var pinchAngle = 0f
    private var pointerCount = 0
    /**
     * scrolling and multiTouch latch for the whole gesture and disqualify its final lift as a tap;
     * the down fields are the first finger's raw coordinates.
     */
    private var scrolling = false
    private var multiTouch = false
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerRing = ShadowPainter()
    private val outerRing = ShadowPainter()
    private val path = Path()

    init {
        isFocusable = false
        setWillNotDraw(false)
    }

    override fun setActive(active: Boolean) {
        pressed = active
    }

    override fun isActive() = pressed

    /**
     * Drops all touch state without waiting for an up event, and releaseKnob also sends a zero
     * move. Zeroing releaseTime afterwards marks the fade-out as long finished, so a floating knob
     * disappears on the next draw.
     */
    override fun deactivate() {
        releaseKnob()
        dragPointer = -1
        pointerCount = 0
        lastTapTime = 0L
        releaseTime = 0L
    }

    /**
     * Anchor from stickX as a percentage of the width, kept at least one radius from each edge;
     * maxOf keeps the range valid when the view is narrower than the knob. Example: width 1000,
     * stickX 15 and radius 100 give 150, inside [100, 900].
     */
    private val centerX: Float
        get() = (width * owner.settings.settings.stickX / 100f).coerceIn(
                knobRadius, maxOf(knobRadius, width - knobRadius))
    private val centerY: Float
        get() = (height * owner.settings.settings.stickY / 100f).coerceIn(
                knobRadius, maxOf(knobRadius, height - knobRadius))
    /**
     * stickSize is a percentage of the height taken as the diameter: height 800 and stickSize 25
     * give a radius of 100.
     */
    private val knobRadius: Float
        get() = height * owner.settings.settings.stickSize / 200f

    /**
     * Pulls the knob back to the rim when the finger goes past it, then sends the offset divided
     * by the radius, with y negated so that up is positive. Example: center (200, 600), finger
     * (400, 600), radius 100: dist 200, dx scaled to 100, sends (1, 0). A finger at the center
     * sends (0, 0) without dividing.
     */
    private fun moveKnob() {
        var dx = knobX - knobCenterX
        var dy = knobY - knobCenterY
        val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        if (dist > knobRadius) {
            dx *= knobRadius / dist
            dy *= knobRadius / dist
            knobX = knobCenterX + dx
            knobY = knobCenterY + dy
        }
        NativeMods.instance.touchAction("move", dx / knobRadius, -dy / knobRadius)
        invalidate()
    }

    /**
     * Converts view-local coordinates to the game view's frame by adding this view's screen
     * position and subtracting the game view's origin.
     */
    private fun sendOrdersTap(x: Float, y: Float) {
        val origin = owner.activity.gameViewOrigin()
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        NativeMods.instance.touchOrdersTap(x + loc[0] - origin.x, y + loc[1] - origin.y)
    }

    /**
     * Returns early when no finger owns the knob, so the several release paths in onTouchEvent can
     * all call it safely in the same event.
     */
    private fun releaseKnob() {
        if (knobPointer == -1) return
        knobPointer = -1
        knobActive = false
        knobX = knobCenterX
        knobY = knobCenterY
        releaseTime = SystemClock.uptimeMillis()
        NativeMods.instance.touchAction("move", 0f, 0f)
        invalidate()
    }

    /**
     * For a floating knob each draw requests another frame while it fades; the loop ends once a
     * held knob reaches full alpha, or once a released knob reaches alpha 0 and returns early.
     */
    override fun onDraw(canvas: Canvas) {
        val scene = owner.scene
        if (scene != 1 && scene != 4) return
        val sinceRelease = SystemClock.uptimeMillis() - releaseTime
        // the floating knob fades in over 90 ms while held and out over 160 ms after release
        val alpha = when {
            compact -> 1f                      // static disc: always visible
            // releaseTime was set at the press, so alpha is 0.5 at 45 ms after it; after release,
            // alpha is 0.5 at 80 ms and the pad is hidden from 160 ms on.
            knobActive -> min(1f, sinceRelease / 90f)
            else -> maxOf(0f, 1f - sinceRelease / 160f)
        }
        if (alpha <= 0f) return
        // compact pad: while idle the knob rests at its anchor
        if (compact && !knobActive) {
            knobCenterX = centerX
            knobCenterY = centerY
            knobX = knobCenterX
            knobY = knobCenterY
        }
        val density = TouchControls.densityOf(owner)
        val colors = owner.colorScheme
        // bolder strokes with shadows
        val boost = if (colors.light) 1.4f else 1f
        val stroke = 2f * density * boost
        // with shadows the disc shrinks so its stroke stays within the pad radius
        val knobR = if (colors.light) knobRadius - 1.5f * stroke else knobRadius
        paint.style = Paint.Style.FILL
        paint.color = withAlpha(alpha, colors.padBase)
        if (colors.light) innerRing.draw(paint, knobCenterX, knobCenterY, knobR)
        canvas.drawCircle(knobCenterX, knobCenterY, knobR, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = withAlpha(alpha, colors.padRing)
        canvas.drawCircle(knobCenterX, knobCenterY, knobR, paint)
        // direction arrows around the disc
        if (colors.light) {
            drawMarker(canvas, paint, path, knobCenterX, knobCenterY,
                    knobR, stroke, paint.color,
                    withAlpha(alpha, colors.padBase), true)
            paint.style = Paint.Style.FILL
            paint.color = withAlpha(alpha, colors.padRing)
            val arrow = knobR * 0.09f
            // Each pair places a small triangle at 78% of the disc radius: the tip points outward
            // along (ux, uy) and the two base corners are offset by the swapped pair, so for (1,
            // 0) the base spreads along y.
            TouchControls.axisPairs.forEach { (ux, uy) ->
                val acx = ux * knobR * 0.78f + knobCenterX
                val acy = uy * knobR * 0.78f + knobCenterY
                path.reset()
                val tipX = ux * arrow
                val tipY = uy * arrow
                path.moveTo(acx + tipX, acy + tipY)
                val baseX = acx - tipX
                val baseY = acy - tipY
                path.lineTo(baseX + tipY, baseY + tipX)
                path.lineTo(baseX - tipY, baseY - tipX)
                path.close()
                canvas.drawPath(path, paint)
            }
        }
        paint.style = Paint.Style.FILL
        paint.color = withAlpha(alpha, colors.padKnob)
        if (colors.light) outerRing.draw(paint, knobX, knobY, knobRadius * 0.42f)
        // The knob is a disc of 42% of the pad radius drawn at the clamped finger position.
        canvas.drawCircle(knobX, knobY, knobRadius * 0.42f, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = TouchControls.densityOf(owner) * 2f
        paint.color = withAlpha(alpha, colors.highlight)
        canvas.drawCircle(knobX, knobY, knobRadius * 0.42f, paint)
        // keep redrawing while the floating knob fades
        if (!compact && (!knobActive || alpha < 1f)) postInvalidateOnAnimation()
    }

    /**
     * Every event is consumed. Scene 2 routes all fingers to map gestures and returns early; other
     * scenes split fingers between the knob and one look drag.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) TouchControls.logPrompt(owner, "pad", pressed)
        val scene = owner.scene
        val mods = NativeMods.instance
        if (scene == 2) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    scrolling = false
                    multiTouch = false
                    downX = event.rawX
                    downY = event.rawY
                    downTime = event.eventTime
                }
            }
            // next counts the fingers left after this event: a pointer going up is excluded, and
            // UP or CANCEL takes the lift branch instead.
            val lift = event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
            val liftIndex = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP)
                event.actionIndex else -1
            val next = event.pointerCount - (if (liftIndex >= 0) 1 else 0)
            if (next >= 2) multiTouch = true
            if (lift) {
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // a short tap without movement shows map info; a second one close by is a double tap
                    val clean = !scrolling && !multiTouch &&
                            event.eventTime - downTime < 250
                    // A tap lasts under 250 ms, without crossing the pan slop and without a second
                    // finger ever touching; a second such tap within 350 ms and 40 dp of the first
                    // is a double tap.
                    if (clean) {
                        val near = hypot((event.rawX - lastTapX).toDouble(),
                                (event.rawY - lastTapY).toDouble()).toFloat() <
                                TouchControls.densityOf(owner) * 40f
                        // On a double tap lastTapTime is reset, so a third quick tap starts a new
                        // pair.
                        if (event.eventTime - lastTapTime < 350 && near) {
                            // double tap
                            lastTapTime = 0
                            val x = event.rawX
                            val y = event.rawY
                            // Map look is turned off and the layout refreshed before MapTapper
                            // runs on its own thread with the raw tap point.
                            owner.mapLook = false
                            owner.updateLayout(false)
                            Thread(MapTapper(owner, x, y)).start()
                        } else {
                            lastTapTime = event.eventTime
                            lastTapX = event.rawX
                            lastTapY = event.rawY
                            val origin = owner.activity.gameViewOrigin()
                            mods.touchMapInfo(event.rawX - origin.x, event.rawY - origin.y)
                        }
                    } else lastTapTime = 0
                }
                pointerCount = 0
            } else {
                // Tracks the first finger that is not being lifted: when index 0 goes up, index 1
                // is used instead.
                val index = if (liftIndex == 0) 1 else 0
                var x = event.getX(index)
                var y = event.getY(index)
                var span = 0f
                var angle = 0f
                if (next >= 2) {
                    // With two or more fingers the point becomes the midpoint between the tracked
                    // finger and the next remaining one, and span and angle describe the line
                    // between them; any further fingers are ignored.
                    val secondIndex = (0 until event.pointerCount)
                            .first { it != index && it != liftIndex }
                    val dx = event.getX(secondIndex) - x
                    val dy = event.getY(secondIndex) - y
                    span = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    angle = atan2(dy.toDouble(), dx.toDouble()).toFloat()
                    // track the midpoint between the two fingers
                    x += dx / 2f
                    y += dy / 2f
                    // Signals the start of a two-finger gesture once, when the count rises from
                    // fewer than two.
                    if (pointerCount < 2) mods.touchMapGesture(true, 0f, 0f, 0f, 0f)
                }
                // Movement is reported only on MOVE events whose finger count matches the previous
                // one; when a finger is added or lifted the tracked point jumps, so that event
                // only resets the baseline below.
                if (next == pointerCount && event.actionMasked == MotionEvent.ACTION_MOVE) {
                    if (next == 1 && !multiTouch) {
                        val panX = x - lastX
                        val panY = y - lastY
                        // The slop is measured in raw coordinates from the down point, while the
                        // pan delta uses view coordinates from the previous event.
                        if (hypot((event.rawX - downX).toDouble(),
                                        (event.rawY - downY).toDouble()).toFloat() >
                                TouchControls.densityOf(owner) * 10f) scrolling = true
                        if (scrolling) mods.touchMapCamera(panX, panY,
                                (event.eventTime - lastMoveTime) / 1000f, 0f, 0f)
                    } else if (next >= 2 && pinchDistance > 0 && span > 0) {
                        // The angle change is wrapped into [-π, π]: going from 3.1 to -3.1 rad
                        // gives -6.2, corrected to about +0.08. Zoom is the log of the span ratio,
                        // so a span growing from 100 to 200 sends ln 2 ≈ 0.69.
                        var dist = angle - pinchAngle
                        if (dist > Math.PI) dist -= 2 * Math.PI.toFloat()
                        if (dist < -Math.PI) dist += 2 * Math.PI.toFloat()
                        mods.touchMapGesture(false, x - lastX, y - lastY, dist,
                                Math.log((span / pinchDistance).toDouble()).toFloat())
                        scrolling = true
                    }
                }
                // Stored as the baseline on every non-lift event, including those where the finger
                // count changed.
                pointerCount = next
                lastMoveTime = event.eventTime
                lastX = x
                lastY = y
                pinchDistance = span
                pinchAngle = angle
            }
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                val pointer = event.getPointerId(index)
                val x = event.getX(index)
                val y = event.getY(index)
                // Compact mode takes a finger within 1.3 radii of the anchor; floating mode takes
                // any finger in the left 34% of the width below the top 30% of the height. Only
                // one finger owns the knob and one drives the look; further fingers are ignored
                // until one of them lifts.
                val anchored = compact && hypot((x - centerX).toDouble(),
                        (y - centerY).toDouble()).toFloat() <= knobRadius * 1.3f
                if (((anchored || (!compact && x < width * 0.34f && y > height * 0.3f)) &&
                                knobPointer == -1)) {
                    knobPointer = pointer
                    // compact: fixed center (the anchor); floating: origin at the touch
                    knobCenterX = if (compact) centerX else x.coerceIn(knobRadius,
                            width - knobRadius)
                    knobCenterY = if (compact) centerY else y.coerceIn(knobRadius,
                            height - knobRadius)
                    knobX = x
                    knobY = y
                    startX = x
                    startY = y
                    startTime = event.eventTime
                    knobActive = true
                    // Starts the fade-in, and moveKnob reports the offset at once, so a compact
                    // press off center moves right away.
                    releaseTime = SystemClock.uptimeMillis()
                    moveKnob()
                } else if (dragPointer == -1) {
                    dragPointer = pointer
                    dragX = x
                    dragY = y
                    dragTime = event.eventTime
                    dragStartX = x
                    dragStartY = y
                    dragStartTime = event.eventTime
                    dragMoved = false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    val pointer = event.getPointerId(i)
                    val x = event.getX(i)
                    val y = event.getY(i)
                    when (pointer) {
                        knobPointer -> {
                            knobX = x
                            knobY = y
                            moveKnob()
                        }
                        dragPointer -> {
                            // Moving more than 10 dp from the down point only disqualifies the
                            // later lift as a tap; look deltas go out from the first move, each
                            // relative to the previous sample.
                            if (hypot((x - dragStartX).toDouble(), (y - dragStartY).toDouble()).toFloat() >
                                    TouchControls.densityOf(owner) * 10f) dragMoved = true
                            TouchControls.touchLook(owner, x - dragX, y - dragY, event.eventTime - dragTime,
                                    owner.settings.settings.lookSensitivity / 100f,
                                    1800f, 2.5f)
                            dragX = x
                            dragY = y
                            dragTime = event.eventTime
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                val pointer = event.getPointerId(event.actionIndex)
                // a short still tap of the drag finger
                if (pointer == dragPointer && event.actionMasked != MotionEvent.ACTION_CANCEL &&
                        !dragMoved && event.eventTime - dragStartTime < 250) {
                    if (owner.scene == 4) {
                        sendOrdersTap(dragStartX, dragStartY)
                    } else if ((owner.modeFlags and 0x20) != 0
                            && dragStartX / width in 0.4f..0.7f && dragStartY / height in 0.42f..0.82f) {
                        // tap in the central zone triggers the game action
                        mods.touchAction("game.action", 1f, 0f)
                        postDelayed(NativeCallTask(1), 120)
                    }
                }
                // The knob finger's tap is measured against the last knob position moveKnob
                // stored, with the same 250 ms and 10 dp limits as the drag tap.
                if (pointer == knobPointer && owner.scene == 4 &&
                        event.actionMasked != MotionEvent.ACTION_CANCEL &&
                        event.eventTime - startTime < 250 &&
                        hypot((knobX - startX).toDouble(),
                                (knobY - startY).toDouble()).toFloat() <=
                                TouchControls.densityOf(owner) * 10f) {
                    // a short still tap on the pad counts as an orders tap too
                    sendOrdersTap(startX, startY)
                }
                // CANCEL releases both the knob and the drag whichever pointer it names, and the
                // final UP releases them too, so no finger state outlives the gesture.
                if (pointer == knobPointer || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    releaseKnob()
                }
                if (pointer == dragPointer || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    dragPointer = -1
                }
                // last finger up releases everything
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    releaseKnob()
                    dragPointer = -1
                }
            }
        }
        return true
    }
}
