/*
 * Draws one round on-screen control and turns touches on it into action calls on
 * NativeMods.instance. Each onDraw call recomputes computeFlags and caches the result in
 * lastState. From those flags, the mode flags and the settings it chooses the fill, ring, arrows,
 * and either a text label or a scaled icon path. onTouchEvent sorts ACTION_DOWN by the control's
 * action: map and chat UI, latching toggles, directional attack or defend, hold mode through
 * toggleAttack, or a plain sendAction press. MOVE turns drags into directions or look input, and
 * UP or CANCEL releases what DOWN started. The touch flags are shared with the three posted
 * TouchControlTask runnables and with deactivate, which resets them.
 */
package com.telbeno.mbwarband.game

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import java.text.BreakIterator
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Renders one on-screen control and translates touches into game actions. */
class TouchControlView(game: TouchControls, control: TouchControl, presentations: List<Int>, val enabledAtStart: Boolean) : View(game.activity), Toggleable {
    val game: TouchControls
    val control: TouchControl
    val presentations: List<Int>
    /**
     * One path per variant, in variant order, so an index from findActiveIndex or from lastState
     * picks the matching icon; a variant whose icon fails to convert gets an empty Path, so the
     * list never shifts.
     */
    val paths: List<Path> = control.variants.map { variant -> runCatching { variant.icon.toPath() }.getOrElse { Path() } }
    /**
     * A non-empty customLabel wins; otherwise an assignable control uses the key label of its
     * assigned action; if that is absent or the control is not assignable, control.label is used.
     * Example: customLabel "" on an assignable control whose action has no keyLabels entry gives
     * control.label.
     */
    val label: String? = (control.customLabel.takeIf(String::isNotEmpty) ?: if (control.assignable) game.settings.keyLabels[control.assignedAction] else null) ?: control.label

    /**
     * When this is non-null, onDraw draws the glyph instead of the label text; a glyph that fails
     * to convert gives null, so the text is drawn instead.
     */
    val iconPath: Path? = label?.let { game.settings.labelIcons[it]?.let { glyph -> runCatching { glyph.toPath() }.getOrNull() } }

    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * True only between an accepted ACTION_DOWN and the next UP or CANCEL; UP and CANCEL do
     * nothing while it is false.
     */
    var touching: Boolean = false
    /**
     * On/off state of a toggle control; while it is set, ACTION_UP sends no release and DOWN keeps
     * the previous actionName.
     */
    var latched: Boolean = false
    /**
     * Chosen at ACTION_DOWN unless latched, so the release is always sent for the same action that
     * was pressed.
     */
    var actionName: String = control.primaryAction
    var armed: Boolean = false
    var down: PointF = PointF()
    /**
     * Updated on every MOVE, so look deltas passed to touchLook are measured from the previous
     * event, not from the touch-down point.
     */
    var last: PointF = PointF()
    var downTime: Long = 0
    /**
     * Set while a swipe waits for its direction; the first move farther than 4 dp from the down
     * point sends a direction, and sendDirection clears this flag.
     */
    @JvmField var dragArmed: Boolean = false
    /**
     * While set, MOVE events on attack or defend feed camera look instead of choosing directions.
     */
    var aiming: Boolean = false
    /**
     * -1 means no direction; 0 to 3 index TouchControls.axisPairs and TouchControls.rotations when
     * drawing highlights.
     */
    var selectedIndex: Int = -1
    var lastTime: Long = 0
    val outline: Path = Path()
    val arrowPath: Path = Path()
    /**
     * Flags from the most recent draw; bits 2 to 11 select the variant icon.
     */
    var lastState: Int = -1
    /**
     * Set at DOWN when the directional branch runs for battle.defend; UP and deactivate send the
     * touch.defend release only while it is set.
     */
    var defending: Boolean = false
    /**
     * Cleared at each map-follow DOWN; while set, the following UP does not toggle map follow.
     */
    @JvmField var longPressFired: Boolean = false
    val iconMatrix: Matrix = Matrix()
    val ringRenderer: ShadowPainter = ShadowPainter()
    /**
     * Only controls in the third scene get an inset of 9.2 dp. It shrinks the drawn circle and,
     * unless touchAssist is on, makes touches in that border band do nothing.
     */
    val edgeInset: Int = if (control.scene == TouchControls.scenes[2]) (TouchControls.densityOf(game) * 9.2f).roundToInt() else 0
    var drawingEnabled: Boolean = false
    /**
     * Set after toggleAttack sends a change and posts toggleRunnable; DOWN, UP and deactivate call
     * toggleAttack only while it is false.
     */
    var busy: Boolean = false
    var toggled: Boolean = false
    /**
     * toggled means a press has been sent and its release is still pending; toggleState is the
     * press state last requested, which is compared with pendingPress.
     */
    var toggleState: Boolean = false
    /**
     * In hold mode, whether a finger is currently down on the control.
     */
    var pendingPress: Boolean = false
    /**
     * Binding actions pressed by touch.close at DOWN, kept so UP releases the same list.
     */
    var pendingTargets: List<String> = emptyList()
    /**
     * When set, the next UP or CANCEL calls game.updateLayout.
     */
    var pendingRefresh: Boolean = false
    var held: Boolean = false
    var fallbackVisible: Boolean = false

    init {
        this.game = game
        this.control = control
        this.presentations = presentations
        // The view never takes focus, and it clears the will-not-draw flag so onDraw runs.
        setFocusable(false)
        setWillNotDraw(false)
    }

    fun canInteract(): Boolean {
        // Usable only when its enabledWhen condition holds and, for an assignable control, an
        // action is actually assigned; this gates ACTION_DOWN and sets bit 0 in computeFlags.
        return (game.isActionEnabled(control.enabledWhen) && (!control.assignable || (control.assignedAction.length > 0)))
    }

    val isDefendActive: Boolean
        get() {
            // True only for battle.defend with the directionalShield setting on and both bits
            // 0x8000 and 0x10000000 of modeFlags set.
            return ((control.primaryAction == "battle.defend") && game.settings.settings.directionalShield && (game.modeFlags and 0x8000) != 0 && (game.modeFlags and 0x10000000) != 0)
        }

    val isHoldMode: Boolean
        /** Whether presses and releases go through [toggleAttack] instead of straight to the game. */
        get() {
            return (control.aimHold && game.settings.settings.holdToAim)
        }

    /** Bit 0: usable, bit 1: shown pressed, bits 2 and up: active variant; attack and defend also carry mode bits. */
    fun computeFlags(): Int {
        // Example: usable with active variant 2 gives 1 or (2 shl 2) = 9; onDraw later recovers 2
        // with lastState shr 2 and 0x3ff.
        var flags: Int = (if (canInteract()) 1 else 0) or (findActiveIndex() shl 2)
        // Bit 1 makes the control look pressed: for map look while game.mapLook is on, or when the
        // active variant is map_follow and modeFlags bit 0x200 is set.
        if ((control.primaryAction == "ui.map_look" && game.mapLook) || (control.variants[findActiveIndex()].action == "ui.map_follow" && (game.modeFlags and 0x200) != 0)) {
            flags = flags or 2
        }
        if (control.primaryAction == "touch.attack") {
            // The copied mode bits (0x2000, 0x8000, bits 16 to 23 and bits 28 to 29) lie above the
            // 0x3ff mask used on bits 2 to 11, so they do not change the variant index onDraw
            // reads.
            flags = flags or (game.modeFlags and 0x30ffa000)
        }
        return if (control.primaryAction == "battle.defend") flags or (game.modeFlags and 0x10008000) else flags
    }

    /** Moves the spot marker to a clock position; direction -1 clears it. */
    fun sendDirection(direction: Int) {
        // Clearing dragArmed and cancelling resetRunnable makes a swipe send at most one direction
        // per arm.
        dragArmed = false
        removeCallbacks(resetRunnable)
        selectedIndex = direction
        val action: String?
        val value: Float
        val sentDirection: Int
        // Unless aim is inverted, attack directions are swapped within each axis.
        var protocolDirection: Int = direction
        // xor 1 swaps 0 with 1 and 2 with 3, and -1 is left alone. Example: direction 2 is sent as
        // 3 for attack; defend always sends the raw direction.
        if (!game.settings.settings.invertAttackX && protocolDirection >= 0) {
            protocolDirection = protocolDirection xor 1
        }
        if (defending) {
            action = "touch.defend"
            value = 1.0f
            sentDirection = direction
        }
        else {
            action = "touch.attack"
            value = 1.0f
            sentDirection = protocolDirection
        }
        // The value is always 1; the direction, including -1 for clear, travels as a float third
        // argument.
        NativeMods.instance.touchAction(action, value, sentDirection.toFloat())
        invalidate()
    }

    /** Index of the first variant whose condition holds, or 0. */
    fun findActiveIndex(): Int {
        val enabledIndex: Int = control.variants.indexOfFirst { game.isActionEnabled(it.condition) }
        return if (enabledIndex >= 0) enabledIndex else 0
    }

    fun sendAction(active: Boolean) {
        // ui.* actions are never sent to the native side; ACTION_DOWN handles them in the view.
        if (!actionName.startsWith("ui.")) {
            NativeMods.instance.touchAction(actionName, if (active) 1f else 0f, 0f)
        }
        if (actionName == "touch.close") {
            // touch.close also presses and releases every closing binding
            // that is active when the control goes down.
            if (active) {
                // The list is captured on press, so the release reaches the same bindings even if
                // their active bits change while the control is held.
                pendingTargets = game.settings.presentationKeys
                    .filter { b -> b.closes && game.hasActiveBit(b.presentations) }
                    .map(KeyBinding::action)
            }
            pendingTargets.forEach({ target -> NativeMods.instance.touchAction(target, if (active) 1f else 0f, 0f) })
            if (!active) {
                pendingTargets = emptyList()
            }
        }
    }

    /** Whether the control is drawn and takes touches. */
    override fun isActive(): Boolean {
        return drawingEnabled
    }

    override fun setActive(active: Boolean) {
        drawingEnabled = active
    }

    override fun onDraw(canvas: Canvas) {
        if (!drawingEnabled) {
            return
        }
        // lastState must be written here, before the icon lookup further down reads its variant
        // bits.
        val state: Int = (computeFlags().also { lastState = it })
        val pressed: Boolean = (touching || latched || (state and 2) != 0)
        // A control that cannot be used is still drawn, at 80% alpha.
        val alpha: Float = if ((state and 1) != 0) 1.0f else 0.8f
        // Example: a 200 by 160 view with no inset gives a reference of 160.
        val reference: Float = (min(this.width, this.height).toFloat() - edgeInset * 2)
        val classic: ColorScheme = game.colorScheme
        // At least 1.5 dp or 3.5% of the reference, and 1.4 times wider in the light scheme.
        // Example: density 2 and reference 160 give max(3, 5.6) = 5.6.
        val stroke: Float = (max((TouchControls.densityOf(game) * 1.5f), 0.035f * reference) * (if (classic.light) 1.4f else 1.0f))
        val attackMode: Boolean = (control.primaryAction == "touch.attack") && (game.modeFlags and 0x8000) != 0
        // Spot mode needs attack mode, bit 0x2000 clear and both bits of 0x30000000 set; with
        // attackPad on it becomes the four-way pad, otherwise a swipe control.
        val spotMode: Boolean = attackMode && (game.modeFlags and 0x2000) == 0 && (game.modeFlags and 0x30000000) == 0x30000000
        val directionMode: Boolean = spotMode && game.settings.settings.attackPad
        val swipeMode: Boolean = (spotMode && !directionMode) || isDefendActive
        // With reference 160 and stroke 5.6, the ring radius is 74.4 and the inner radius is about
        // 55.1.
        val ringRadius: Float = reference / 2f - stroke
        val innerRadius: Float = ringRadius * 0.74f
        // Swipe controls draw a smaller disc, leaving room for the arrows around it.
        var radius: Float = if (swipeMode) innerRadius else ringRadius
        val cx: Float = (getWidth() / 2f)
        val cy: Float = (getHeight() / 2f)
        val fill: Int = withAlpha(alpha, if (pressed) (classic.fillPressed) else (control.background ?: classic.fill))
        paint.setStyle(Paint.Style.FILL)
        paint.setColor(fill)
        if (classic.light) {
            ringRenderer.draw(paint, cx, cy, radius)
        }
        canvas.drawCircle(cx, cy, radius, paint)
        // Any shader left on the paint is cleared, so the ring, arrows, text and icon are drawn in
        // flat color.
        paint.setShader(null)
        if (directionMode && (selectedIndex >= 0)) {
            paint.setColor(withAlpha(alpha, classic.fillPressed))
            // Shades the 90-degree quadrant centered on the selected direction's rotation.
            canvas.drawArc((cx - radius), (cy - radius), (cx + radius), (cy + radius), (TouchControls.rotations[selectedIndex] - 45f), 90f, true, paint)
        }
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(stroke)
        paint.setColor(withAlpha(alpha, if (pressed) (classic.borderPressed) else (classic.border)))
        canvas.drawCircle(cx, cy, radius, paint)
        if (classic.light) {
            drawMarker(canvas, paint, arrowPath, cx, cy, radius, stroke, paint.getColor(), fill, false)
        }
        if (directionMode) {
            // Spokes along the diagonals and an arrow toward each direction.
            paint.setStyle(Paint.Style.STROKE)
            paint.setStrokeWidth(stroke * 0.6f)
            paint.setColor(withAlpha(alpha, if (pressed) (classic.borderPressed) else (classic.border)))
            TouchControls.diagonals.forEach({ offset ->
                val vx: Float = (offset.first * 0.7071f * radius)
                val vy: Float = (offset.second * 0.7071f * radius)
                canvas.drawLine((vx * 0.42f + cx), (vy * 0.42f + cy), (cx + vx), (cy + vy), paint)
            })
            paint.setStyle(Paint.Style.FILL)
            // Each arrow is a triangle at 72% of the radius, with its tip pointing outward along
            // the axis and its base spread perpendicular to it.
            val arrowSize: Float = (radius * 0.13f)
            (0 until 4).forEach({ i ->
                val offset = TouchControls.axisPairs[i]
                val ax: Float = (offset.first * radius * 0.72f + cx)
                val ay: Float = (offset.second * radius * 0.72f + cy)
                paint.setColor(withAlpha(alpha, if (i == selectedIndex) (classic.highlight) else (if (pressed) (classic.disabledBorder) else (classic.disabledLabel))))
                arrowPath.reset()
                arrowPath.moveTo((ax + offset.first * arrowSize), (ay + offset.second * arrowSize))
                arrowPath.lineTo((ax - offset.first * arrowSize + offset.second * arrowSize), (ay - offset.second * arrowSize + offset.first * arrowSize))
                arrowPath.lineTo((ax - offset.first * arrowSize - offset.second * arrowSize), (ay - offset.second * arrowSize - offset.first * arrowSize))
                arrowPath.close()
                canvas.drawPath(arrowPath, paint)
            })
        }
        val contentColor: Int? = control.color
        // The return inside this inline let leaves onDraw, so when a text label is drawn the icon
        // code below never runs.
        label?.takeIf({ (iconPath == null) })?.let({ key ->
            // Count user-perceived characters so long labels shrink to fit.
            val characters: BreakIterator = BreakIterator.getCharacterInstance()
            characters.setText(key)
            var characterCount: Int = 0
            while (characters.next() != BreakIterator.DONE) {
                characterCount++
            }
            paint.setStyle(Paint.Style.FILL)
            paint.setTextAlign(Paint.Align.CENTER)
            // Up to three characters use 0.95 times the radius; longer labels scale by 3 divided
            // by the count. Example: 6 characters get half size.
            paint.setTextSize(0.95f * radius * (if (characterCount > 3) 3f / characterCount else 1.0f))
            paint.setFakeBoldText(true)
            paint.setColor(withAlpha(alpha, (contentColor ?: if (pressed) (classic.labelPressed) else (classic.label))))
            // Shifts the baseline by half of ascent plus descent so the text is vertically
            // centered on cy.
            val baseline: Float = (cy - (paint.ascent() + paint.descent()) / 2f)
            canvas.drawText(key, cx, baseline, paint)
            return
        })
        if (directionMode) {
            // On the pad, the icon shrinks to fit inside the inner ends of the spokes.
            radius = 0.42f * radius
        }
        // Icons are laid out on a 24-unit grid, centered in the view.
        var scale: Float = 1.04f * radius / 24f
        iconMatrix.setScale(scale, scale)
        val scaledSize: Float = 24f * scale
        iconMatrix.postTranslate((getWidth() - scaledSize) / 2f, (getHeight() - scaledSize) / 2f)
        // Attack mode takes its icon from bits 16 to 23 of modeFlags and refits it: the bounds are
        // centered on the view and the longest side is scaled to 1.05 times the radius. max(1f,
        // ...) keeps the divisor at 1 or more.
        val activeMode: PathBounds? = (if (attackMode) TouchControls.icons[game.modeFlags shr 16 and 255] else null)
        activeMode?.let({ icon ->
            val fitted: RectF = icon.bounds
            scale = (radius * 1.05f
                    / max(1f, max(fitted.width(), fitted.height())))
            iconMatrix.setTranslate(-fitted.centerX(), -fitted.centerY())
            iconMatrix.postScale(scale, scale)
            iconMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f)
        })
        // The mode icon wins over the label glyph, and the glyph wins over the variant path chosen
        // from lastState.
        val path: Path = (activeMode?.path ?: iconPath ?: paths.get((lastState shr 2 and 0x3ff)))
        // Transforming into outline leaves the cached source paths unscaled for the next frame.
        path.transform(iconMatrix, outline)
        if (swipeMode) {
            // Swipe arrows sit in the band between the inner disc and the ring. With the numbers
            // above, arrowDistance is 57.9, travel 16.5, and arrow length 4.95 (5.94 when
            // selected).
            val arrowDistance: Float = stroke / 2f + innerRadius
            val travel: Float = (ringRadius - arrowDistance)
            (0 until 4).forEach({ index ->
                val selected: Boolean = (index == selectedIndex)
                val length: Float = (0.3f * travel * (if (selected) 1.2f else 1.0f))
                val distance: Float = (0.15f * travel + arrowDistance + length)
                val direction = TouchControls.axisPairs[index]
                val center: Float = (direction.first * distance + cx)
                val middle: Float = (distance * direction.second + cy)
                paint.setStyle(Paint.Style.FILL)
                paint.setColor(withAlpha(alpha, if (selected) (classic.toggledLabel) else (if (pressed) (classic.toggledBorder) else (classic.toggledFill))))
                arrowPath.reset()
                arrowPath.moveTo((center + direction.first * length), (middle + direction.second * length))
                arrowPath.lineTo((center - direction.first * length + direction.second * length), (middle - direction.second * length + direction.first * length))
                arrowPath.lineTo((center - direction.first * length - direction.second * length), (middle - direction.second * length - direction.first * length))
                arrowPath.close()
                canvas.drawPath(arrowPath, paint)
            })
        }
        // The icon stroke grows with the icon scale but never drops below 1.5 dp.
        val thickness: Float = (max((TouchControls.densityOf(game) * 1.5f), (scale * 2f)))
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(thickness)
        paint.setStrokeCap(Paint.Cap.ROUND)
        paint.setStrokeJoin(Paint.Join.ROUND)
        paint.setColor(withAlpha(alpha, (contentColor ?: if (pressed) (classic.labelPressed) else (classic.label))))
        canvas.drawPath(outline, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!drawingEnabled) {
            // Returning false while hidden lets the touch reach views underneath.
            return false
        }
        when (event.getActionMasked()) {
            android.view.MotionEvent.ACTION_DOWN -> {
                TouchControls.logPrompt(game, control.primaryAction, canInteract())
                if (!canInteract()) {
                    // The gesture is consumed but touching stays false, so the MOVE and UP
                    // handlers ignore it.
                    return true
                }
                // With touchAssist off, a touch that starts in the inset border band is swallowed
                // in the same way.
                if (!game.settings.settings.touchAssist && edgeInset > 0 && (event.getX() < edgeInset || event.getY() < edgeInset || event.getX() > getWidth() - edgeInset || event.getY() > getHeight() - edgeInset)) {
                    return true
                }
                touching = true
                if (!latched) {
                    actionName = if (control.assignable) control.assignedAction else control.variants.get(findActiveIndex()).action
                }
                down.set(event.getX(), event.getY())
                last.set(event.getX(), event.getY())
                downTime = event.getEventTime()
                lastTime = event.getEventTime()
                if (control.primaryAction == "ui.map_look") {
                    // Turning map look on also switches map follow off.
                    game.mapLook = (!game.mapLook)
                    if (game.mapLook) {
                        NativeMods.instance.touchMapFollow(false)
                    }
                    game.updateLayout(false)
                }
                else if (actionName == "ui.map_home") {
                    NativeMods.instance.touchMapHome()
                }
                else if (actionName == "ui.map_follow") {
                    longPressFired = false
                    // longPressFired starts cleared; the UP handler cancels this runnable and
                    // decides the short tap.
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                }
                else if (control.primaryAction == "ui.chat") {
                    var overlay: ChatInputView? = game.chatInput
                    // One chat overlay is kept on the game and reused; it is added to the window
                    // manager only when it has no parent.
                    if (overlay == null) {
                        overlay = ChatInputView(game)
                        game.chatInput = overlay
                    }
                    if (overlay.parent == null) {
                        val host: TouchControls = overlay.owner as TouchControls
                        val params: WindowManager.LayoutParams = android.view.WindowManager.LayoutParams((host.width * 0.56f).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                or android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT)
                        params.gravity = (Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                        params.token = host.windowToken
                        params.y = (host.height * 0.18f).toInt()
                        params.softInputMode = (android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                                or android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            DisplayCutoutCompat.enableShortEdgeCutout(params)
                        }
                        GameStorage.applyDisplayMode(overlay, params, host.displayMode)
                        // ready is set before addView and reset if addView throws.
                        host.ready = true
                        try {
                            host.windowManager.addView(overlay, params)
                            overlay.input.requestFocus()
                        }
                        catch (error: RuntimeException) {
                            host.ready = false
                            Log.w("TouchControls", "Could not open the chat line", error)
                        }
                    }
                }
                else if (control.toggleOption && control.toggle) {
                    // Each DOWN flips the latch, so the press and the release come from two
                    // separate taps.
                    latched = (!latched)
                    // A latched attack aims by dragging instead of pressing.
                    if (control.primaryAction != "touch.attack") {
                        sendAction(latched)
                    }
                    else if (latched) {
                        aiming = true
                        sendDirection(-1)
                    }
                    else {
                        sendAction(false)
                    }
                }
                else if ((control.primaryAction == "touch.attack" && (game.modeFlags and 0x8000) != 0) || isDefendActive) {
                    defending = (control.primaryAction == "battle.defend")
                    // With bit 0x2000 set, the attack clears its spot and drags become look input.
                    if (!defending && (game.modeFlags and 0x2000) != 0) {
                        aiming = true
                        sendDirection(-1)
                    }
                    else if (!defending && (game.modeFlags and 0x30000000) != 0x30000000) {
                        sendDirection(-1)
                    }
                    else if (!defending && game.settings.settings.attackPad) {
                        sendDirection(when {
                            // The touch's quadrant relative to the center picks the direction: 2
                            // left or 3 right when the horizontal offset is larger, else 0 up or 1
                            // down. Example: (10, 50) in a 100 by 100 view gives 2.
                            abs(event.getX() - getWidth() / 2f) > abs(event.getY() - getHeight() / 2f) -> if (event.getX() - getWidth() / 2f < 0f) 2 else 3
                            event.getY() - getHeight() / 2f < 0f -> 0
                            else -> 1
                        })
                    }
                    else {
                        dragArmed = true
                        // Arms a swipe and posts resetRunnable 120 ms later; sendDirection removes
                        // it once a direction is chosen.
                        postDelayed(resetRunnable, 120L)
                    }
                }
                else if (isHoldMode) {
                    pendingPress = true
                    // While busy, the new pendingPress is picked up by the next toggleAttack call.
                    if (!busy) {
                        toggleAttack()
                    }
                }
                else {
                    sendAction(true)
                }
            }

            android.view.MotionEvent.ACTION_MOVE -> {
                // Only attack and defend react to movement; MOVE returns without invalidate.
                if (touching && (control.primaryAction == "touch.attack" || control.primaryAction == "battle.defend")) {
                    val dx: Float = (event.getX() - down.x)
                    val dy: Float = (event.getY() - down.y)
                    // The direction mapping matches the attack-pad quadrants, measured from the
                    // down point.
                    if (dragArmed && hypot(dx, dy) > TouchControls.densityOf(game) * 4f) {
                        val horizontal: Boolean = abs(dx) > abs(dy)
                        sendDirection(if (horizontal) (if (dx < 0f) 2 else 3) else if (dy < 0f) 0 else 1)
                    }
                    else if (aiming) {
                        // Look sensitivity is a percentage of the setting, raised by 1.1 when
                        // modeFlags bit 0x400 is clear.
                        TouchControls.touchLook(game, (event.getX() - last.x), (event.getY() - last.y), (event.getEventTime() - lastTime), (game.settings.settings.lookSensitivity / 100.0f * (if ((game.modeFlags and 0x400) == 0) (1.1f) else 1.0f)), 2400f, 1.6f)
                    }
                    else if (game.settings.settings.twoFingerAttack && (event.getEventTime() - downTime >= 90)) {
                        // Starts only 90 ms after the down; the last argument becomes 1.6 while
                        // the finger is outside the view.
                        TouchControls.touchLook(game, (event.getX() - last.x), (event.getY() - last.y), (event.getEventTime() - lastTime), game.settings.settings.lookSensitivity / 100.0f, 2400f, if (event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight()) (1.6f) else 1.0f)
                    }
                    last.set(event.getX(), event.getY())
                    lastTime = event.getEventTime()
                }
                return true
            }

            android.view.MotionEvent.ACTION_CANCEL, android.view.MotionEvent.ACTION_UP -> {
                if (!touching) {
                    return true
                }
                touching = false
                if (actionName == "ui.map_follow") {
                    removeCallbacks(longPressRunnable)
                    // A short tap toggles map follow, turning it on when bit 0x200 is clear; a
                    // cancel or a fired long press does not.
                    if (!longPressFired && event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                        NativeMods.instance.touchMapFollow((game.modeFlags and 0x200) == 0)
                    }
                }
                if (dragArmed) {
                    // A swipe that never moved far enough clears the spot.
                    sendDirection(-1)
                }
                aiming = false
                selectedIndex = -1
                if (defending) {
                    defending = false
                    NativeMods.instance.touchAction("touch.defend", 0f, 0f)
                }
                else if (isHoldMode) {
                    pendingPress = false
                    if (!busy) {
                        toggleAttack()
                    }
                }
                else if (!latched) {
                    sendAction(false)
                }
                if (pendingRefresh) {
                    pendingRefresh = false
                    game.updateLayout(false)
                }
            }

            else -> {
                return true
            }
        }
        invalidate()
        return true
    }

    /** Presses or releases the held action to follow [pendingPress], then waits
     * 80 ms before the next change. */
    fun toggleAttack() {
        // Trace for a press: pendingPress true and toggleState false send a press, toggled and
        // toggleState become true, and the call after 80 ms sends the release. The next call finds
        // pendingPress equal to toggleState and stops, leaving busy false. Releasing the finger
        // then repeats the tap, so each change of hold produces one press-release pair.
        busy = false
        if (toggled) {
            sendAction(false)
            toggled = false
        }
        else {
            if (pendingPress != toggleState) {
                sendAction(true)
                toggled = true
                toggleState = (!toggleState)
            }
            else {
                return
            }
        }
        busy = true
        postDelayed(toggleRunnable, 80)
    }

    /**
     * Created once, so removeCallbacks matches the same instances that were posted.
     */
    val resetRunnable: Runnable = TouchControlTask(this, 0)
    val toggleRunnable: Runnable = TouchControlTask(this, 1)
    val longPressRunnable: Runnable = TouchControlTask(this, 2)

    /**
     * Cancels pending runnables and releases whatever the control still holds: defend, the
     * hold-mode state, or a touched or latched action.
     */
    override fun deactivate() {
        dragArmed = false
        aiming = false
        removeCallbacks(resetRunnable)
        removeCallbacks(longPressRunnable)
        if (defending) {
            NativeMods.instance.touchAction("touch.defend", 0f, 0f)
        }
        defending = false
        if (isHoldMode) {
            pendingPress = false
            if (!busy) {
                toggleAttack()
            }
        }
        else if (touching || latched) {
            sendAction(false)
        }
        touching = false
        latched = false
    }
}
