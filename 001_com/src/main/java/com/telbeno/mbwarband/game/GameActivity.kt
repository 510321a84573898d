package com.telbeno.mbwarband.game

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import android.view.Display
import android.view.Gravity
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import app.ai.AiModController
import com.telbeno.mbwarband.m1p.R
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * The game screen, in process ":game": starts the mod runtime and the engine, holds the surface
 * the engine draws on, and lays the touch controls, the text line and the mods' windows over it.
 */
class GameActivity : Activity() {
    var controls: TouchControls? = null
    var keyboard: KeyboardController? = null
    lateinit var gameView: SurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded so that the tool can tell later whether this process ended by a crash.
        getSharedPreferences("game_crash_report", MODE_PRIVATE).edit()
            .putInt("running_pid", Process.myPid()).putLong("running_started", System.currentTimeMillis()).commit()
        AiModController.activityRef = WeakReference(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        gameView = object : SurfaceView(this) {
            // With a ui-adjust aspect (4:3 or 16:9) the game view is the largest box of that shape, centred (see boxed).
            override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                val aspect = ModRuntimeLauncher.aspectRatio?.takeIf { boxed() } ?: return super.onMeasure(widthSpec, heightSpec)
                val width = MeasureSpec.getSize(widthSpec)
                val height = MeasureSpec.getSize(heightSpec)
                setMeasuredDimension(minOf(width, (height * aspect).roundToInt()), minOf(height, (width / aspect).roundToInt()))
            }
        }
        // The controls' bounds follow the game view as it leaves the box or takes it back.
        gameView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (Rect(left, top, right, bottom) != Rect(oldLeft, oldTop, oldRight, oldBottom)) controls?.updateLayout(false)
        }
        setContentView(FrameLayout(this).apply { addView(gameView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)) })
        val session = intent.getStringExtra("multiplayer_session_module")?.takeUnless(String::isBlank)?.let {
            MultiplayerSession(it, intent.getIntExtra("multiplayer_session_version", 0),
                intent.getStringExtra("multiplayer_session_join").orEmpty(),
                intent.getBooleanExtra("multiplayer_session_host", false))
        }
        if (!ModRuntimeLauncher.launch(this, true, intent.getBooleanExtra("multiplayer_trusted_mods_only", false), session)) {
            if (ModRuntimeLauncher.modStartFailed) {
                // A mod failed to start: a new process relaunches the game, and the mod manager
                // turns that mod off from the recorded mod_start_failure.
                startActivity(Intent(this, MultiplayerRestartActivity::class.java).putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("failed_mod_restart", true).putExtra("multiplayer_game_pid", Process.myPid()))
            } else {
                Toast.makeText(this, ModRuntimeLauncher.failureMessage, Toast.LENGTH_LONG).show()
            }
            finish()
            return
        }
        if (ModRuntimeLauncher.disabledMods.isNotEmpty()) {
            window.decorView.post(GameActivityStringTask(this, ModRuntimeLauncher.disabledMods.joinToString(", "), getString(R.string.mods_turned_off), 0))
        }
        // The overlays need the window's token, which exists once the decor view is attached.
        window.decorView.post(GameActivityTask(this, 0))
        keyboard = KeyboardController(this).also {
            it.keyboardShown = true
            window.decorView.post(PollingTask(1, it))
        }
        ModRuntimeLauncher.javaModRuntime?.attachActivity(this)
    }

    override fun onResume() {
        super.onResume()
        ModRuntimeLauncher.javaModRuntime?.resumeActivity(this)
        controls?.let { window.decorView.post(FrameDispatcher(it, 0)) }
    }

    override fun onPause() {
        ModRuntimeLauncher.javaModRuntime?.pauseActivity(this)
        controls?.let { FrameDispatcher(it, 1).run() }
        super.onPause()
    }

    override fun onDestroy() {
        keyboard?.keyboardShown = false
        keyboard?.inputLine?.dismiss()
        controls?.let { FrameDispatcher(it, 2).run() }
        ModRuntimeLauncher.javaModRuntime?.detachActivity(this)
        if (AiModController.activityRef?.get() === this) AiModController.activityRef = null
        super.onDestroy()
        // The runtime starts once per process (READY and FAILED are final), so a finished game,
        // or one whose start failed, ends its process.
        if (isFinishing && ModRuntimeLauncher.state != InitState.NOT_INITIALIZED) {
            clearRunningProcess(applicationContext)
            Thread(NativeCallTask(0)).start()
        }
    }

    @Suppress("DEPRECATION")
    fun displayMode(): Display.Mode = windowManager.defaultDisplay.mode

    /** The game window's own layout flags, which the overlay windows copy. */
    fun touchOverlayFlags(): Int = window.attributes.flags and
        (WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

    /** Whether ui-adjust's box holds: everywhere but on the map (scene 2) while "Except 3D map" is on. */
    private fun boxed(): Boolean = !ModRuntimeLauncher.map3dEnabled || controls?.scene != 2

    /**
     * The screen area for the controls: the game view when the ui-adjust mod keeps the controls
     * inside it (battle, map and orders, while [boxed]), else the whole window.
     */
    fun touchControlBounds(inGameView: Boolean): Rect {
        if (inGameView && ModRuntimeLauncher.controlsInside && boxed()) {
            val origin = gameViewOrigin()
            return Rect(origin.x, origin.y, origin.x + gameView.width, origin.y + gameView.height)
        }
        val root = window.decorView
        return Rect(0, 0, root.width, root.height)
    }

    fun gameViewOrigin(): Point {
        val location = IntArray(2)
        gameView.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    companion object {
        @JvmStatic
        fun installTouchControlsFor(activity: GameActivity) {
            val token = activity.window.decorView.windowToken ?: return
            val layout = TouchLayoutLoader.loadTouchLayout(activity, ArrayList(KeyBindingCatalog.buildControlEntries(activity)))
            val settings = layout.settings
            NativeMods.instance.touchMapSpeed(settings.mapSpeed)
            NativeMods.instance.touchFastTravelSpeed(settings.fastTravelSpeed)
            NativeMods.instance.touchCharacterView(settings.characterView)
            NativeMods.instance.touchAssist(if (settings.touchAssist) 1 else 0)
            val controls = TouchControls(activity, layout)
            controls.windowToken = token
            controls.pad = VirtualPadView(controls)
            controls.padWindow = FrameLayout(activity).apply { addView(controls.pad, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
            controls.overlays = layout.controls.filter { it.shown }.map { TouchControlView(controls, it, emptyList(), false) } +
                controls.createPresentationButtons()
            controls.addOverlay(controls.padWindow, token, -1, -1, 0, 0)
            controls.overlays.forEach { controls.addOverlay(it, token, 1, 1, 0, 0) }
            activity.controls = controls
            FrameDispatcher(controls, 0).run()
        }

        /** The launcher's update service is not known to this build, so there is nothing to check. */
        @JvmStatic
        fun runLauncherUpdateCheck(activity: GameActivity) {}

        @JvmStatic
        fun showModTurnedOffFor(activity: GameActivity, mods: String, reason: String) {
            activity.window.decorView.post(DispatchTask(FloatingToast(activity, "$mods: $reason") {}, 0))
        }

        @JvmStatic
        fun showLauncherUpdateNotice(activity: GameActivity, title: String, message: String) {
            activity.window.decorView.post(DispatchTask(FloatingToast(activity, "$title\n$message") {}, 0))
        }

        /** Lets pending writes finish, then ends the game process. */
        @JvmStatic
        fun killProcessAfterDelay() {
            Thread.sleep(300)
            Process.killProcess(Process.myPid())
        }
    }
}
