/*
 * Runs the game's on-screen touch controls, with each button and the movement pad shown as its own
 * panel window over the activity, positioned by percentages of the bounds the activity reports.
 * updateLayout picks the current scene and mode, decides which controls should show, and passes
 * each change to setOverlayState. setOverlayState fades or hides the view and queues top-level
 * windows in dirtyViews. applyDirtyViews then pushes alpha, touchability and pad height to the
 * WindowManager. Controls shown during presentations are read from activeMask, whose bit i stands
 * for sceneBits[i].
 */
package com.telbeno.mbwarband.game

import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import android.util.Log
import android.view.Choreographer
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TouchControls(
    val activity: GameActivity,
    val settings: TouchControlsLayout
) {
    val windowManager: WindowManager = activity.windowManager
    val displayMode: Display.Mode = activity.displayMode()
    /**
     * The setting is a percentage, so 80 becomes a window alpha of 0.8 for every shown control.
     */
    val opacity = settings.settings.opacity / 100.0f
    /**
     * The thread is started as soon as the object is built, because the handler below needs its
     * looper.
     */
    val thread = HandlerThread("TouchControls", Process.THREAD_PRIORITY_DISPLAY).also { it.start() }
    val handler = Handler(thread.looper)
    var overlays: List<TouchControlView> = emptyList()
    val colorScheme: ColorScheme
    @JvmField val windowViews = ArrayList<View>()
    @JvmField val dirtyViews = LinkedHashSet<View>()
    @JvmField val animatingViews = HashSet<View>()
    /**
     * Index into scenes: 0 is the empty scene, 1 "battle", 2 "map", 4 "orders", and so on.
     * updateLayout matches control.scene against scenes[scene].
     */
    var scene = 0
    var modeFlags = 0
    /**
     * Bit i is set when sceneBits[i] is active; hasActiveBit reads it.
     */
    var activeMask = 0
    var mapLook = false
    @JvmField var running = false
    var windowToken: IBinder? = null
    var chatInput: ChatInputView? = null
    /**
     * width and height stay at 1 until updateLayout sees new bounds, so divisions by them before
     * then divide by 1 instead of 0.
     */
    var width = 1.0f
    var height = 1.0f
    /**
     * Starts as an empty Rect, so the first updateLayout sees changed bounds unless the activity
     * also reports an empty one.
     */
    var bounds = Rect()
    lateinit var pad: VirtualPadView
    lateinit var padWindow: FrameLayout
    /**
     * Counts logPrompt lines; logging stops after 48, and nothing in this class resets it.
     */
    var promptCount = 0

    @Volatile var ready = false

    // At most 32 bits fit into the active mask
    val sceneBits: List<Int> = (
        settings.presentationKeys.mapNotNull { it.battleButton } +
            settings.presentationKeys.flatMap { it.presentations }
        ).distinct().take(32)

    /**
     * Picks the colour scheme once. An unknown theme name falls back to the first theme, and a
     * brightness below or above 100 rescales every colour except the light flag. For example,
     * brightness 60 passes 0.6 to ColorScheme.scale for each colour.
     */
    init {
        val prefs = settings.settings
        val themePreset = prefs.theme
        val baseScheme = presets[themePreset] ?: presets.getValue(TouchLayoutLoader.themes.first())
        // Brightness only applies to the last theme
        val brightness = if (themePreset == TouchLayoutLoader.themes.last()) prefs.brightness / 100.0f else 1.0f
        colorScheme = if (brightness == 1.0f) baseScheme else ColorScheme(
            ColorScheme.scale(brightness, baseScheme.fill),
            ColorScheme.scale(brightness, baseScheme.fillPressed),
            ColorScheme.scale(brightness, baseScheme.border),
            ColorScheme.scale(brightness, baseScheme.borderPressed),
            ColorScheme.scale(brightness, baseScheme.label),
            ColorScheme.scale(brightness, baseScheme.labelPressed),
            ColorScheme.scale(brightness, baseScheme.padBase),
            ColorScheme.scale(brightness, baseScheme.padRing),
            ColorScheme.scale(brightness, baseScheme.padKnob),
            ColorScheme.scale(brightness, baseScheme.disabledFill),
            ColorScheme.scale(brightness, baseScheme.disabledBorder),
            ColorScheme.scale(brightness, baseScheme.disabledLabel),
            ColorScheme.scale(brightness, baseScheme.highlight),
            baseScheme.light,
            ColorScheme.scale(brightness, baseScheme.toggledFill),
            ColorScheme.scale(brightness, baseScheme.toggledBorder),
            ColorScheme.scale(brightness, baseScheme.toggledLabel)
        )
    }

    /**
     * Declared after init, so it is built from a fully initialised colorScheme; reset removes it
     * from the Choreographer.
     */
    @JvmField val frameCallback = FrameCallback(this)

    fun reset() {
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        chatInput?.dismiss()
        // With no windows added there is nothing to update, and returning here keeps updateLayout
        // from reading the lateinit pad and padWindow.
        if (windowViews.isEmpty()) return
        scene = 0
        activeMask = 0
        mapLook = false
        // Relays out without animation and flushes the dirty views at once, so the windows reflect
        // scene 0 with no active bits right away.
        updateLayout(false)
        applyDirtyViews()
    }

    /**
     * reset runs first so the windows are updated before they go. A removeView failure is ignored,
     * so one detached view does not stop the rest from being removed.
     */
    fun removeOverlays() {
        reset()
        for (view in windowViews) {
            runCatching { windowManager.removeView(view) }
        }
        windowViews.clear()
    }

    /**
     * Orders the queued views with TieBreakComparator, then clears the set before the loop, so the
     * loop works on a snapshot. Each view's state becomes window parameters: active windows take
     * touches, inactive ones get FLAG_NOT_TOUCHABLE so touches fall through to the game. Views
     * still fading out keep the full opacity while they are untouchable.
     */
    fun applyDirtyViews() {
        if (dirtyViews.isEmpty()) return
        val ordered = dirtyViews.sortedWith(TieBreakComparator(3, this))
        dirtyViews.clear()
        for (view in ordered) {
            // The pad is drawn inside padWindow, so its window-level changes go to padWindow's
            // parameters.
            val windowView = if (view === pad) padWindow else view
            // Views that are not attached to a window are skipped, since they have no window to
            // update.
            if (windowView.parent == null) continue
            val active = (view as Toggleable).isActive
            val shouldShow = active || view in animatingViews
            val params = windowView.layoutParams as WindowManager.LayoutParams
            val flags = if (active) {
                params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            } else {
                params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            }
            // Only the pad's window height tracks the scene (see padHeight); other windows keep
            // the size set by updateLayout.
            val nextHeight = if (view === pad) padHeight() else params.height
            val alpha = if (shouldShow) opacity else 0.0f
            if (view === pad) {
                windowView.visibility = if (shouldShow) View.VISIBLE else View.GONE
            }
            params.flags = flags
            params.height = nextHeight
            params.alpha = alpha
            // A failed update for one window is ignored so the remaining dirty views are still
            // applied.
            runCatching { windowManager.updateViewLayout(windowView, params) }
        }
    }

    /**
     * A null condition is always enabled and "map_look" follows mapLook. Any other action is
     * enabled when its mask in controlFlags shares a bit with modeFlags, so an unknown action
     * counts as 0 and is disabled. For example, mask 0b100 with modeFlags 0b110 is enabled.
     */
    fun isActionEnabled(action: String?): Boolean = when (action) {
        null -> true
        "map_look" -> mapLook
        else -> (TouchLayoutLoader.controlFlags[action] ?: 0) and modeFlags != 0
    }

    /**
     * In scene 2 the pad covers 90% of the bounds height, so a height of 1000 gives 900.
     */
    fun padHeight(): Int = (if (scene == 2) height * 0.9f else height).toInt()

    /**
     * Builds buttons for presentation key bindings, using the current width and height, so it
     * needs a laid-out instance. Pinned overlay shortcuts are all kept. From the other bindings,
     * only the first six presentation-only ones are kept. Single-digit labels become a centred
     * numeric row, and pinned then named buttons follow the chat button at its size.
     */
    fun createPresentationButtons(): ArrayList<TouchControlView> {
        val available = settings.presentationKeys.filter { !it.closes }
        val pinned = ArrayList<KeyBinding>()
        val others = ArrayList<KeyBinding>()
        for (item in available) {
            if (item.overlayShortcut) pinned.add(item) else others.add(item)
        }
        val quick = others.filter { it.presentationOnly }.take(6)
        val numeric = ArrayList<KeyBinding>()
        val named = ArrayList<KeyBinding>()
        for (item in quick) {
            if (item.label.length == 1 && Character.isDigit(item.label[0])) numeric.add(item) else named.add(item)
        }
        val trailing = pinned + named
        val chat = settings.controls.firstOrNull { it.id == "chat" }
        val chatSize = chat?.size ?: 8
        // step is the chat button's size plus 2, converted from percent of height to percent of
        // width. With chatSize 8, a height of 1000 and a width of 2000, step is 10 × 0.5 = 5. It
        // is clamped to at least 1 so the buttons never stack.
        var step = ((chatSize + 2) * height / width).roundToInt()
        if (step < 1) {
            step = 1
        }
        val ordered = numeric + trailing
        return ordered.mapIndexedTo(ArrayList<TouchControlView>(ordered.size)) { index, item ->
            // Numeric prompts are centred in a row; the others line up after the chat button
            val slot = index - numeric.size
            // Numeric buttons are size 11 on row y=40, 12 percent apart around x=50. Three digits
            // land at 38, 50 and 62. With step 5 and chat.x 5, the other buttons land at 10, 15,
            // 20 and so on.
            val size = if (slot < 0) 11 else chatSize
            val x = if (slot < 0) {
                ((index - (numeric.size - 1) / 2.0f) * 12.0f + 50).roundToInt()
            } else {
                (slot + 1) * step + (chat?.x ?: 5)
            }
            val y = if (slot < 0) 40 else chat?.y ?: 20
            val toggleable = item.toggle
            // The scene "presentation." sends these buttons through the presentation branch in
            // updateLayout. The single variant has a null condition, which isActionEnabled always
            // accepts.
            TouchControlView(
                this,
                TouchControl(
                    "presentation." + item.action,
                    listOf(TouchVariant(item.action, null, "")),
                    "presentation.",
                    false,
                    false,
                    null,
                    null,
                    false,
                    false,
                    item.label,
                    "",
                    "",
                    null,
                    x,
                    y,
                    size,
                    x,
                    y,
                    size,
                    true,
                    false,
                    false,
                    toggleable,
                    toggleable,
                    toggleable,
                    item.battleButton,
                    null,
                    null,
                    false
                ),
                item.presentations,
                item.overlayShortcut
            )
        }
    }

    /**
     * Returns true when any listed bit is active. A bit is looked up by its position in sceneBits.
     * With sceneBits [7, 12] and activeMask 0b10, bit 12 is active. Bits not in sceneBits never
     * count, and an empty list returns false.
     */
    fun hasActiveBit(bits: List<Int>): Boolean {
        if (bits.isEmpty()) return false
        for (bit in bits) {
            val index = sceneBits.indexOf(bit)
            if (index >= 0 && 1 shl index and activeMask != 0) return true
        }
        return false
    }

    /**
     * Does nothing when the state is unchanged or the view is not attached. Hiding first calls
     * deactivate, and any running fade is cancelled before a new one starts. An animated hide
     * fades over 200 ms and leaves the view in animatingViews until DeferredHide runs. Children of
     * padWindow other than the pad change only their View visibility. Top-level windows are queued
     * for applyDirtyViews.
     */
    fun setOverlayState(view: View, active: Boolean, animate: Boolean) {
        val state = view as Toggleable
        if (state.isActive == active || view.parent == null) return
        if (!active) {
            state.deactivate()
        }
        state.setActive(active)
        view.invalidate()
        view.animate().cancel()
        animatingViews.remove(view)
        val inPadWindow = view !== pad && view.parent === padWindow
        when {
            animate && !active -> {
                animatingViews.add(view)
                view.animate().alpha(0.0f).setDuration(200).withEndAction(DeferredHide(this, view, inPadWindow))
            }
            active -> {
                view.alpha = if (animate) 0.0f else 1.0f
                if (animate) {
                    view.animate().alpha(1.0f).setDuration(200)
                }
            }
        }
        if (inPadWindow) {
            when {
                active -> view.visibility = View.VISIBLE
                // An animated hide leaves the child visible for the fade; DeferredHide is told
                // that the view sits in padWindow.
                !animate -> view.visibility = View.GONE
            }
        } else {
            dirtyViews.add(view)
        }
    }

    /**
     * New windows start fully transparent and untouchable until setOverlayState and
     * applyDirtyViews show them. Not focusable keeps key focus with the game. Not touch-modal lets
     * touches outside the window reach the windows behind it. Split touch lets several fingers
     * land on different controls at once.
     */
    fun addOverlay(view: View, token: IBinder, width: Int, height: Int, x: Int, y: Int) {
        val params = WindowManager.LayoutParams(
            width,
            height,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            activity.touchOverlayFlags() or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
            PixelFormat.TRANSLUCENT
        )
        // Top-start gravity makes x and y offsets from the top-left corner of the screen, which
        // updateLayout fills in from bounds.
        params.gravity = Gravity.TOP or Gravity.START
        params.token = token
        params.x = x
        params.y = y
        params.alpha = 0.0f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutoutCompat.enableShortEdgeCutout(params)
        }
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        // padWindow is hidden as a View too; applyDirtyViews makes it visible when the pad becomes
        // active.
        if (view === padWindow) {
            view.visibility = View.GONE
        }
        GameStorage.applyDisplayMode(view, params, displayMode)
        windowManager.addView(view, params)
        windowViews.add(view)
    }

    /**
     * Sizes are recomputed only when the bounds change. A control's size is a percent of height,
     * and its x and y are percents of width and height for its centre. In a 2000×1000 area, x=10,
     * y=80, size=12 gives a 120 px box with its left edge at 140 and its top at 740. Visibility
     * and latch state are then re-evaluated for every overlay.
     */
    fun updateLayout(animate: Boolean) {
        val rect = activity.touchControlBounds(scene == 2 || scene == 1 || scene == 4)
        val boundsUnchanged = rect == bounds
        val dirty = dirtyViews
        if (!boundsUnchanged) {
            bounds = rect
            width = rect.width().toFloat()
            height = bounds.height().toFloat()
            for (item in overlays) {
                // Only controls without a menuPresentation bit are released on a resize; latched
                // menu controls keep their state.
                if (item.control.menuPresentation == null) {
                    item.deactivate()
                }
                val control = item.control
                val size = (control.size * height / 100.0f).toInt()
                val left = (width * control.x / 100.0f - size / 2.0f).toInt()
                val top = (height * control.y / 100.0f - size / 2.0f).toInt()
                if (item.parent === padWindow) {
                    val params = item.layoutParams as FrameLayout.LayoutParams
                    params.width = size
                    params.height = size
                    params.leftMargin = left
                    params.topMargin = top
                    item.layoutParams = params
                } else {
                    val padding = item.edgeInset
                    val params = item.layoutParams as WindowManager.LayoutParams
                    // Top-level windows grow by edgeInset on every side and are offset by
                    // bounds.left and bounds.top, since their positions are screen-based. Children
                    // of padWindow use margins relative to padWindow instead.
                    params.width = size + padding * 2
                    params.height = params.width
                    params.x = bounds.left + left - padding
                    params.y = bounds.top + top - padding
                    dirty.add(item)
                }
            }
            pad.deactivate()
            val params = padWindow.layoutParams as WindowManager.LayoutParams
            params.width = width.toInt()
            params.height = padHeight()
            params.x = bounds.left
            params.y = bounds.top
            pad.invalidate()
            dirty.add(pad)
        }

        val presentation = scenes.getOrNull(scene)
        // Map look is reported as on only in scene 2.
        NativeMods.instance.touchMapLook(scene == 2 && mapLook)

        for (item in overlays) {
            val control = item.control

            val bit = control.menuPresentation
            // A latched menu control becomes held once its bit is active. It is released once that
            // bit goes inactive after being held. Unlatching clears held.
            if (bit != null) {
                if (!item.latched) {
                    item.held = false
                } else if (item.game.hasActiveBit(listOf(bit))) {
                    item.held = true
                } else if (item.held) {
                    item.deactivate()
                }
            }

            // A presentation button shows while any of its presentations is active, and
            // enabledAtStart buttons also show in scene 1. A scene-matched control needs its look
            // mode to agree with mapLook, its optionalWhen enabled unless it is always shown, and
            // at least one enabled variant.
            val visible = when (control.scene) {
                "presentation." -> {
                    if (item.enabledAtStart) {
                        scene == 1 || hasActiveBit(item.presentations)
                    } else {
                        hasActiveBit(item.presentations)
                    }
                }
                presentation -> {
                    !(control.lookOnly && !mapLook) &&
                        !(control.lookOff && mapLook) &&
                        (control.always || isActionEnabled(control.optionalWhen))
                        && control.variants.any { variant -> isActionEnabled(variant.condition) }
                }
                else -> {
                    false
                }
            }
            // Outside scene 0, a control that should hide stays shown while it is being touched or
            // while a menu control is latched.
            val fallback = !visible && scene != 0 && (item.touching || item.control.menuPresentation != null && item.latched)
            item.fallbackVisible = fallback

            setOverlayState(item, visible || fallback, animate)

            // A latch is kept only while the control is still toggleable; otherwise it is cleared
            // and a release is sent.
            if (item.latched && (!control.toggleOption || !control.toggle)) {
                item.latched = false
                item.sendAction(false)
            }
            if (item.computeFlags() != item.lastState) {
                item.invalidate()
            }
        }

        // The pad shows in scenes 1 and 4, and in scene 2 only while map look is on.
        setOverlayState(pad, scene == 1 || scene == 4 || scene == 2 && mapLook, animate)
        // chatInput stays open only in scene 1 while "multiplayer" is enabled.
        if (scene != 1 || !isActionEnabled("multiplayer")) {
            chatInput?.dismiss()
        }

        // Scenes 1, 2 and 4 request the same bounds, so going from 1 to 2 may skip the resize
        // above. padHeight still changes, and this check queues the pad so its window height
        // follows.
        val windowParams = padWindow.layoutParams as? WindowManager.LayoutParams
        if (windowParams == null || windowParams.height != padHeight()) {
            dirty.add(pad)
        }
    }

    companion object {
        /**
         * A position in this list is the scene number, so scenes[0] is the empty name.
         */
        val scenes = arrayOf("", "battle", "map", "dialog", "orders", "screens", "trade", "party").toList()
        val padScenes = arrayOf("battle", "orders").toSet()
        /**
         * Both lists have four entries in the same order. With y growing downward, (0,-1) is up
         * and sits beside 270, and (1,0) sits beside 0.
         */
        val axisPairs = arrayOf(
            0.0f to -1.0f,
            0.0f to 1.0f,
            -1.0f to 0.0f,
            1.0f to 0.0f
        ).toList()
        val rotations = floatArrayOf(270f, 90f, 180f, 0f)
        val diagonals = arrayOf(
            1.0f to 1.0f,
            1.0f to -1.0f,
            -1.0f to 1.0f,
            -1.0f to -1.0f
        ).toList()
        /**
         * Icon outlines are parsed from SVG path data into Paths, in insertion order. If a path
         * fails to parse, that key gets an empty Path instead of failing the class load.
         */
        val icons: LinkedHashMap<Int, PathBounds> = mapOf(
            0 to "M7 12V8Q7 6.5 8.5 6.5Q10 6.5 10 8V6.5Q10 5 11.5 5Q13 5 13 6.5V8Q13 6.5 14.5 6.5Q16 6.5 16 8V10Q16 8.5 17.5 8.5Q19 8.5 19 10V13Q19 20 12.5 20Q6 20 6 15V13Q6 12 7 12M10 8V11M13 8V11M16 10V11",
            2 to "M14.5 17.5 3 6V3h3l11.5 11.5M13 19l6-6M16 16l4 4M19 21l2-2",
            3 to "M21 3 9 15M21 3h-4M21 3v4M6.5 12.5l5 5M3 21l5-5",
            4 to "M3 21 16 8M16 8 16.8 4.2 21.5 2.5 19.8 7.2zM5.5 18.5l-1.5-1.5",
            8 to "M8 2C18 6 18 18 8 22M8 2v20M4 12h16M17.5 9.5 20 12l-2.5 2.5M6 12 4 10M6 12 4 14",
            9 to "M12 22V4M9 7l3-3 3 3M3 12Q12 5 21 12M3 12l9 3 9-3",
            10 to "M6 18 20 4M20 4l-1.5 4.5M20 4l-4.5 1.5M3 13l3-3M8 20l3-3",
            16 to "M3 8h16v4h-8l-2 7H5l2-7H3zM19 9h2",
            17 to "M1.5 9.5h14v2.5h-14zM15.5 9.5h4.5l2.5 3.5-2 1.5-3-1.5-1.5 5h-3l1.5-5.5"
        ).mapValuesTo(LinkedHashMap()) {
            PathBounds(runCatching { SvgPathParser.parse(it.value) }.getOrDefault(Path()))
        }
        /**
         * Each scheme lists its colours in the order the init block passes them on. The boolean in
         * fourteenth place is the light flag, which brightness never scales.
         */
        val presets = mapOf(
            "default" to ColorScheme(
                alphaWhite(0.14f), alphaWhite(0.42f), alphaWhite(0.6f), alphaWhite(0.95f),
                alphaWhite(0.85f), alphaWhite(1.0f), alphaWhite(0.35f), alphaWhite(0.55f), alphaWhite(0.95f),
                alphaWhite(0.12f), alphaWhite(0.55f), alphaWhite(0.45f), alphaWhite(0.8f), false,
                alphaWhite(0.35f), alphaWhite(0.55f), alphaWhite(0.95f)
            ),
            "inverted" to ColorScheme(
                alphaFromFloat(0.14f), alphaFromFloat(0.42f), alphaFromFloat(0.6f), alphaFromFloat(0.95f),
                alphaFromFloat(0.85f), alphaFromFloat(1.0f), alphaFromFloat(0.35f), alphaFromFloat(0.55f), alphaFromFloat(0.95f),
                alphaFromFloat(0.12f), alphaFromFloat(0.55f), alphaFromFloat(0.45f), alphaFromFloat(0.8f), false,
                alphaFromFloat(0.35f), alphaFromFloat(0.55f), alphaFromFloat(0.95f)
            ),
            "parchment" to ColorScheme(
                4289235806L.toInt(),
                4287525448L.toInt(),
                4282001944L.toInt(),
                4286208546L.toInt(),
                4280949774L.toInt(),
                4279503620L.toInt(),
                2579998831L.toInt(),
                3436756104L.toInt(),
                4294173887L.toInt(),
                4289235806L.toInt(),
                4282001944L.toInt(),
                4284105512L.toInt(),
                4281015570L.toInt(),
                true,
                3005881358L.toInt(),
                4280949774L.toInt(),
                4285214220L.toInt()
            )
        )

        fun densityOf(controls: TouchControls): Float {
            return controls.activity.resources.displayMetrics.density
        }

        fun logPrompt(controls: TouchControls, action: String, enabled: Boolean) {
            // Logs only while some scene bit is active, and at most 48 times per instance.
            if (controls.activeMask == 0 || controls.promptCount >= 48) return
            controls.promptCount++
            val padParams = controls.padWindow.layoutParams as? WindowManager.LayoutParams
            val padWindowFlags = padParams?.flags ?: 0
            Log.i(
                "TouchControls",
                "numeric prompt touch: action=$action enabled=$enabled scene=${controls.scene} pad=${controls.pad.pressed} padTouchable=${(padWindowFlags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0}"
            )
        }

        /**
         * Turns a finger drag into camera look motion. Both axes are scaled to a 1280-wide
         * reference using the width. Speed adds gain up to maxBoost, and elapsed time is floored
         * at 4 ms so a zero interval cannot divide by zero. For example, scaledX 30 and scaledY 40
         * over 10 ms give 5000 per second. With speedDivisor 1000 that is 6, capped by maxBoost 3,
         * then times 1.4 at sensitivity 1, for a gain of 4.2.
         */
        fun touchLook(
            controls: TouchControls,
            dx: Float,
            dy: Float,
            elapsedMs: Long,
            sensitivity: Float,
            speedDivisor: Float,
            maxBoost: Float
        ) {
            val width = controls.width
            val scaledX = dx * 1280.0f / width
            val scaledY = dy * 1280.0f / width
            val gain = min(maxBoost, hypot(scaledX, scaledY) / max(0.004f, elapsedMs / 1000.0f) / speedDivisor + 1.0f) *
                (sensitivity * 1.4f)
            val invert = if (controls.settings.settings.invertLook) -1.0f else 1.0f
            // Vertical motion is negated because screen y grows downward, then flipped again when
            // invertLook is set.
            NativeMods.instance.touchMotion("battle.look", scaledX * gain, -scaledY * gain * invert, false)
        }
    }
}
