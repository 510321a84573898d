/*
 * Shows one of two screens in a FrameLayout root: a crash report for the game, or a WebView tool
 * page with bridge objects registered under names such as GameLauncher, GameManager,
 * SavedataManager, NativeMods, Library and AiMod. The lifecycle callbacks keep the shared fields
 * resumed, savedState and gameCrash in step. onCreate chooses the crash screen or the loading
 * view, onResume picks up late crash reports, restores waiting state and asks the page to refresh,
 * and onSaveInstanceState writes exactly the keys onCreate reads back. Picker and permission
 * results return by request code and go to the bridge that is current at that moment. Key and
 * motion events are captured for the game according to inputState.mode.
 */
package com.telbeno.mbwarband

import actions.ActivityCallback
import app.ai.AiModBridge
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.telbeno.mbwarband.game.CrashReport
import com.telbeno.mbwarband.game.GameManager
import com.telbeno.mbwarband.game.GameManagerBridge
import com.telbeno.mbwarband.game.GameLauncherBridge
import com.telbeno.mbwarband.game.GameStorage
import com.telbeno.mbwarband.game.KeyboardMouseConfig
import com.telbeno.mbwarband.game.LibraryBridge
import com.telbeno.mbwarband.game.ModTask
import com.telbeno.mbwarband.game.ModuleManager
import com.telbeno.mbwarband.game.SaveFileTask
import com.telbeno.mbwarband.game.SavedataBridge
import com.telbeno.mbwarband.game.takeCrashReport
import com.telbeno.mbwarband.game.SystemApiCompat
import com.telbeno.mbwarband.game.TaskRunner
import com.telbeno.mbwarband.game.session.UiSession
import com.telbeno.mbwarband.m1p.R
import app.launch.LaunchGate
import input.InputMode
import input.InputRouter
import input.InsetsListener
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import app.bridge.ModBridge
import org.json.JSONObject
import app.session.bridge.ServedSetVerifier
import session.SessionBridge
import tool.AppContextTask
import app.diagnostics.BackCallbackRegistrar
import app.diagnostics.BackInvokedHandler
import app.diagnostics.BackgroundTask
import app.diagnostics.RetryClickListener
import app.diagnostics.CopyErrorClickListener
import app.diagnostics.CrashReportTask
import app.diagnostics.DrawOnceListener
import app.diagnostics.LinePredicate
import app.diagnostics.LogLineMatcher
import app.diagnostics.SessionWebViewClient
import app.diagnostics.ToggleLogsClickListener
import app.diagnostics.UiThreadTask
import app.diagnostics.WebBridge
import tool.ToolExecutors
import app.diagnostics.WebTask

/**
 * The tool's only activity: hosts the tool page in a WebView with its
 * JavaScript bridges, and shows the report of a crashed game.
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate before anything else touches it; every screen (loading view, WebView,
     * error page) is a child of this layout.
     */
    lateinit var root: FrameLayout
    /**
     * Non-null only while a tool page is built; releaseWebView clears it before destroying the
     * view, so callers that see null must not expect a page.
     */
    @JvmField
    var webView: WebView? = null

    /**
     * These bridge references are set by loadTool and dropped by releaseWebView. Result callbacks
     * that find them null simply return, and the picked item is not handled.
     */
    var savedataManager: SavedataBridge? = null
    var gameManager: GameManagerBridge? = null
    var nativeMods: ModBridge? = null
    var aiMod: AiModBridge? = null
    var library: ModuleManager? = null
    /**
     * True between onResume and onPause; loadTool pauses a new WebView and restoreSavedState waits
     * while this is false.
     */
    var resumed = false
    // The current tool page has loaded; a launch is on its way (cleared again on return).
    var webReady = false
    var launchingGame = false
    /**
     * Reset on every onResume, together with launchingGame.
     */
    var resumeHandled = false
    /**
     * Survives recreation through onSaveInstanceState so an export result arriving in a new
     * instance still knows its mod id.
     */
    var pendingExportId: String? = null
    /**
     * The operation behind the open tree picker; the game folder value sends the result to the
     * game manager, any other value goes to save data as backup or restore.
     */
    var pendingTreeOperation: String? = null
    var backCallback: BackInvokedHandler? = null

    // The crash report shown over the tool screen, or null when the tool is shown
    // (maybe with a retry error). Kept so the report survives a rotation.
    var gameCrash: CrashReport? = null

    /**
     * Tool state waiting to be loaded once the activity is resumed; restoreSavedState consumes it
     * only once.
     */
    var savedState: Bundle? = null
    var lastRendererRestart: Long = -30000L

    /** Keyboard and gamepad input bindings (see [InputRouter]). */
    @JvmField
    val inputState = InputRouter(WebBridge(this, 5))

    /**
     * Records the operation before starting the picker so onActivityResult can route request 1203.
     * If no app can handle the tree intent, the operation is cleared and the error goes back
     * through the channel matching that operation.
     */
    fun openFolderPicker(operation: String) {
        pendingTreeOperation = operation
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )
            startActivityForResult(intent, 1203)
        } catch (ignored: ActivityNotFoundException) {
            pendingTreeOperation = null
            if (operation == GAME_FOLDER_ACTION) {
                sendFolderResult(
                    JSONObject().put("ok", false).put("error", "noFolderPicker").toString()
                )
            } else {
                savedataManager?.notifyError("noFolderPicker")
            }
        }
    }

    /**
     * JSONObject.quote turns the JSON text into a JavaScript string literal, so the page receives
     * a string and not an object; the guard skips the call when the page defines no such function.
     */
    fun sendFolderResult(result: String) {
        webView?.evaluateJavascript(
            "window.$FOLDER_RESULT_CALL&&window.$FOLDER_RESULT_CALL(${JSONObject.quote(result)})",
            null
        )
    }

    /** Loads the tool from the state kept while the activity was not resumed. */
    fun restoreSavedState() {
        // All three checks are needed because this may run from a callback after the activity
        // stopped being usable. A crash screen or an existing page keeps savedState unused but
        // still cleared.
        if (resumed && !isFinishing && !isDestroyed) {
            val state = savedState ?: return
            savedState = null
            if (webView == null && gameCrash == null) {
                loadTool(state)
            }
        }
    }

    /**
     * On a fresh start (null bundle) a launcher visit is counted and, on Android 11+, a background
     * thread is started. On recreation only suggestionDue and the pending picker state are read
     * back.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (bundle == null) {
            GameStorage.countLauncherVisit(this)
            val context = applicationContext
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Thread(TaskRunner(2, context), "tombstones").start()
            }
        } else GameStorage.suggestionDue = bundle.getBoolean(STATE_SUGGEST_CHANNEL)
        pendingExportId = bundle?.getString(STATE_PENDING_EXPORT_ID)
        pendingTreeOperation = bundle?.getString(STATE_PENDING_TREE_OPERATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11+ a compat helper handles edge-to-edge; older versions use the
            // deprecated layout flags so content draws under the system bars.
            SystemApiCompat.disableFitsSystemWindows(window)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        root = FrameLayout(this).also { content ->
            content.setOnApplyWindowInsetsListener(InsetsListener())
            setContentView(content)
            content.requestApplyInsets()
        }
        // Prefer the fastest refresh rate at the current resolution.
        @Suppress("DEPRECATION")
        val display = windowManager.defaultDisplay
        // Only modes with the same physical size are considered, so the resolution does not
        // change. For example, with 1080x2400 at 60 and 120 Hz and 720x1600 at 90 Hz, the 120 Hz
        // mode's id is chosen.
        val current = display.mode
        display.supportedModes
            .filter {
                it.physicalWidth == current.physicalWidth &&
                    it.physicalHeight == current.physicalHeight
            }
            .maxByOrNull { it.refreshRate }
            ?.let { best ->
                window.attributes = window.attributes.apply { preferredDisplayModeId = best.modeId }
            }
        // A report saved across recreation wins over takeCrashReport, so a rotation shows the same
        // report again; a saved bundle without report text falls back to takeCrashReport.
        val report = bundle?.getBundle(STATE_GAME_CRASH)?.let { b ->
            val text = b.getString("report")
            if (text != null) CrashReport(
                text,
                b.getInt("report_pid"),
                b.getBoolean("report_confirmed"),
                b.getBoolean("report_out_of_memory"),
                b.getBoolean("report_fatal_error")
            ) else null
        } ?: takeCrashReport(this)
        if (report != null) {
            showGameCrash(report)
        } else {
            // The background task only runs on a fresh start, not on recreation.
            if (bundle == null) {
                ToolExecutors.background.execute(AppContextTask(applicationContext, 0))
            }
            // The loading view goes up first; a draw listener with a new done flag and the saved
            // bundle is attached to the root instead of building the tool here.
            showLoadingView()
            val done = Ref.BooleanRef()
            root.viewTreeObserver.addOnDrawListener(DrawOnceListener(done, this, bundle))
        }
    }

    /**
     * Each new intent replaces getIntent and counts as another launcher visit.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        GameStorage.countLauncherVisit(this)
    }

    /**
     * Flags are reset before anything else so the checks below see a resumed activity with no
     * launch in progress.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        resumeHandled = false
        launchingGame = false
        // A crash that happened while the game ran is picked up here and replaces the tool screen.
        takeCrashReport(this)?.let { showGameCrash(it) }
        // Runs after the crash check, so a fresh crash report blocks loading the saved tool page.
        restoreSavedState()
        webView?.onResume()
        // Each refresh call is guarded by an existence check so a page without the hook is not
        // sent a call to an undefined function.
        webView?.evaluateJavascript("window.$REFRESH_GAME&&window.$REFRESH_GAME()", null)
        webView?.evaluateJavascript("window.$REFRESH_SAVEDATA&&window.$REFRESH_SAVEDATA()", null)
        updateBackCallback()
    }

    override fun onPause() {
        resumed = false
        // Input capture stops while paused; with resumed now false, updateBackCallback unregisters
        // any back callback.
        inputState.mode = InputMode.OFF
        updateBackCallback()
        webView?.onPause()
        super.onPause()
    }

    /**
     * releaseWebView also shuts down the bridges' executors.
     */
    override fun onDestroy() {
        resumed = false
        releaseWebView(keepBridges = false)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_SUGGEST_CHANNEL, GameStorage.suggestionDue)
        // The crash report is flattened under the same keys onCreate reads back.
        gameCrash?.let { report ->
            outState.putBundle(STATE_GAME_CRASH, Bundle().apply {
                putString("report", report.report)
                putInt("report_pid", report.pid)
                putBoolean("report_confirmed", report.confirmed)
                putBoolean("report_out_of_memory", report.outOfMemory)
                putBoolean("report_fatal_error", report.fatalError)
            })
        }
        pendingExportId?.let { outState.putString(STATE_PENDING_EXPORT_ID, it) }
        pendingTreeOperation?.let { outState.putString(STATE_PENDING_TREE_OPERATION, it) }
        // WebView state is stored only when saveState gives a result. Without a WebView, the page
        // state still waiting in savedState is carried forward so a second recreation before
        // resume does not lose it.
        val w = webView
        if (w != null) {
            val state = Bundle()
            if (w.saveState(state) != null) {
                outState.putBundle(STATE_TOOL_WEBVIEW, state)
                outState.putInt(STATE_TOOL_SCROLL_X, w.scrollX)
                outState.putInt(STATE_TOOL_SCROLL_Y, w.scrollY)
            }
        } else {
            savedState?.getBundle(STATE_TOOL_WEBVIEW)?.let { outState.putBundle(STATE_TOOL_WEBVIEW, it) }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request 1204 is handled; pending is cleared whatever the outcome.
        if (requestCode != 1204) return
        GameStorage.permissionPending = false
        // An empty result counts as denial. When the system will no longer show the prompt, the
        // app details settings are opened, and failure to open them is ignored.
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            // Denied for good: only the app settings can grant it now.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                    )
                } catch (ignored: Throwable) {}
            }
        }
        // The page is asked to refresh whether or not the permission was granted.
        webView?.evaluateJavascript("window.$REFRESH_GAME&&window.$REFRESH_GAME()", null)
    }

    /** Mouse side buttons and gamepad sticks, per the active [InputMode]. */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val ir = inputState
        // In keyboard mode, mouse back and forward buttons map to configured codes; buttons or
        // actions without a mapping fall through to the system.
        if (ir.mode == InputMode.KEYBOARD &&
            event.isFromSource(InputDevice.SOURCE_MOUSE)
        ) {
            val pressed = event.actionMasked == MotionEvent.ACTION_BUTTON_PRESS
            if (!pressed && event.actionMasked != MotionEvent.ACTION_BUTTON_RELEASE)
                return super.dispatchGenericMotionEvent(event)
            val code = when (event.actionButton) {
                MotionEvent.BUTTON_BACK -> KeyEvent.KEYCODE_BACK
                MotionEvent.BUTTON_FORWARD -> KeyEvent.KEYCODE_FORWARD
                else -> return super.dispatchGenericMotionEvent(event)
            }
            val input = when (code) {
                KeyEvent.KEYCODE_BACK -> KeyboardMouseConfig.codeFor("mouse:back")
                KeyEvent.KEYCODE_FORWARD -> KeyboardMouseConfig.codeFor("mouse:forward")
                else -> null
            } ?: return super.dispatchGenericMotionEvent(event)
            // The back key that follows this press is swallowed in dispatchKeyEvent.
            if (pressed && code == KeyEvent.KEYCODE_BACK) ir.backPending = true
            // The mapped code is sent as press or release; a pending back then keeps a back
            // callback registered on Android 13+.
            ir.sink.onCapturedKey(input, pressed)
            if (ir.backPending) updateBackCallback()
            return true
        }
        // In gamepad mode every joystick motion event is consumed, even when no axis changes
        // state.
        if (ir.mode != InputMode.GAMEPAD || !event.isFromSource(InputDevice.SOURCE_JOYSTICK))
            return super.dispatchGenericMotionEvent(event)
        // Axes become edge-triggered keys: a press is sent when the scaled value first reaches the
        // threshold, a release when it drops below. With threshold 0.5, values 0.2, 0.8, 0.9, 0.3
        // send one press at 0.8 and one release at 0.3.
        InputRouter.axisBindings.forEachIndexed { i, b ->
            // A binding may read a second axis; the stronger one counts.
            val v = event.getAxisValue(b.axis) * b.scale
            val v2 = if (b.secondAxis >= 0) maxOf(v, event.getAxisValue(b.secondAxis) * b.scale) else v
            val now = v2 >= b.threshold
            if (now != ir.axisPressed[i]) {
                ir.axisPressed[i] = now
                ir.sink.onCapturedKey(b.code, now)
            }
        }
        if (ir.backPending) updateBackCallback()
        return true
    }

    /** Routes keys to the game according to the active [InputMode]. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val ir = inputState
        // Mouse back and forward keys map to configured codes; any other key, or one without a
        // mapping, gives null and is treated as a normal key.
        val mouse = if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> KeyboardMouseConfig.codeFor("mouse:back")
                KeyEvent.KEYCODE_FORWARD -> KeyboardMouseConfig.codeFor("mouse:forward")
                else -> null
            }
        } else null
        // The back key of a mouse back press already sent to the game is swallowed.
        if (mouse != null && event.keyCode == KeyEvent.KEYCODE_BACK && ir.backPending) {
            // Both down and up of the swallowed back key are consumed; only the up clears
            // backPending.
            if (event.action == KeyEvent.ACTION_UP) ir.backPending = false
            return true
        }
        // OFF never consumes; GAMEPAD consumes only gamepad keys; KEYBOARD consumes mapped mouse
        // keys and all other keys except gamepad and the listed system keys.
        val consumed = when (ir.mode) {
            InputMode.OFF -> false
            InputMode.GAMEPAD -> InputRouter.isGamepadKeyEvent(event)
            InputMode.KEYBOARD -> if (mouse != null) true else when {
                // Gamepad keys and system keys are left to the system.
                InputRouter.isGamepadKeyEvent(event) -> false
                event.keyCode == KeyEvent.KEYCODE_BACK ||
                    event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    event.keyCode == KeyEvent.KEYCODE_HOME ||
                    event.keyCode == KeyEvent.KEYCODE_POWER -> false
                else -> true
            }
        }
        if (!consumed) return super.dispatchKeyEvent(event)
        // Repeats are dropped.
        if (event.repeatCount == 0 && (event.action == KeyEvent.ACTION_DOWN ||
                event.action == KeyEvent.ACTION_UP)) {
            // A mapped mouse code takes the place of the key code. ACTION_MULTIPLE and repeats are
            // still consumed but send nothing.
            ir.sink.onCapturedKey(
                mouse ?: event.keyCode, event.action == KeyEvent.ACTION_DOWN
            )
        }
        return true
    }

    /**
     * Requests with their own bridges are checked before the save data requests, and each returns
     * early. Every branch treats a missing result or missing data as a cancel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1205) {
            val uri = if (resultCode == RESULT_OK) data?.data else null
            if (uri != null) {
                nativeMods?.let { bridge ->
                    bridge.executor.execute(
                        BackgroundTask(bridge, uri, 4)
                    )
                }
            } else {
                // A cancelled import reports ok true with a cancelled event, not an error.
                nativeMods?.importResults?.send(
                    JSONObject().put("ok", true).put("event", "cancelled").toString()
                )
            }
            return
        }
        if (requestCode == 1206) {
            // A voice file picked for the AI mod is imported on its own thread.
            val bridge = aiMod ?: return
            // Without a pending slot, a returned file is dropped.
            val uri = if (resultCode == RESULT_OK) data?.data else null
            // pickingSlot is cleared even on cancel so a later pick cannot reuse a stale slot.
            val slot = bridge.pickingSlot
            if (slot != null) {
                bridge.pickingSlot = null
                if (uri != null) {
                    bridge.importingSlot = slot
                    Thread(
                        WebTask(bridge, slot, uri),
                        "AiMod voice import"
                    ).start()
                }
            }
            return
        }
        // Request 1203 serves two callers; the game folder operation is checked first so it never
        // reaches the save data branch.
        if (requestCode == 1203 && pendingTreeOperation == GAME_FOLDER_ACTION) {
            pendingTreeOperation = null
            val uri = if (resultCode == RESULT_OK) data?.data else null
            if (uri != null) try {
                // Only the read and write bits returned by the picker are persisted; a failure is
                // ignored and the task still runs.
                contentResolver.takePersistableUriPermission(
                    uri,
                    (data?.flags ?: 0) and
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
            } catch (ignored: Throwable) {}
            val manager = gameManager ?: return
            // The task runs even for a cancelled pick, with a null uri.
            Thread(
                WebTask(manager, uri, this, 0),
                "game-folder-choice"
            ).start()
            return
        }
        // The rest of the results belong to save data and are dropped when its bridge is gone.
        val manager = savedataManager ?: return
        when (requestCode) {
            1201 -> {
                val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
                if (uri != null) manager.runInBackground("imported", SaveFileTask(manager, uri, 1))
                else manager.notifyCancelled()
            }
            1202 -> {
                // The export id is consumed whatever the result, so a stale id cannot be reused by
                // a later export.
                val modId = pendingExportId
                pendingExportId = null
                val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
                if (uri != null && modId != null)
                    manager.runInBackground("exported", ModTask(manager, modId, uri))
                else manager.notifyCancelled()
            }
            1203 -> {
                val operation = pendingTreeOperation
                pendingTreeOperation = null
                val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
                if (uri != null && operation != null) {
                    try {
                        contentResolver.takePersistableUriPermission(
                            uri,
                            (data?.flags ?: 0) and
                                (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        )
                    } catch (ignored: Throwable) {}
                    // The operation "backup" starts a backup; any other stored operation is
                    // handled as a restore.
                    if (operation == "backup") manager.runInBackground("backedUp", SaveFileTask(manager, uri, 0))
                    else manager.runInBackground("restored", SaveFileTask(manager, uri, 2))
                } else manager.notifyCancelled()
            }
        }
    }

    /**
     * WebView history is walked back first; the system back runs only when there is none.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val w = webView
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }

    fun updateBackCallback() {
        // Back callbacks exist only on Android 13+. One is wanted while resumed and either the
        // page can go back or a mouse back is pending.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val want = resumed && ((webView?.canGoBack() == true) || inputState.backPending)
        // The null check keeps at most one callback registered; one already registered is left as
        // is.
        if (want && backCallback == null) {
            backCallback = BackInvokedHandler(this)
                .also { BackCallbackRegistrar.registerBackCallback(onBackInvokedDispatcher, it) }
        } else if (!want) {
            backCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
            backCallback = null
        }
    }

    /** The crash screen of a game report, with its related logs loaded in the background. */
    fun showCrashDetails(
        title: String,
        message: String?,
        buttonText: Int?,
        filter: ((String) -> Boolean)?,
        unconfirmed: Boolean,
        isCrashLine: (String) -> Any?,
        crashLogsMessage: (String) -> Any?,
        extraLogs: () -> Any?,
        noCrashText: String?
    ): View {
        // Building the error page first releases any WebView. The title carries a loading note
        // until the background task below fills in the details.
        val view = showErrorPage(title + "\n" + getString(R.string.crash_details_loading))
        if (message != null) {
            view.findViewById<TextView>(R.id.tool_error_message).text = message
        }
        if (buttonText != null) {
            view.findViewById<Button>(R.id.retry_tool).setText(buttonText)
        }
        // stillShown and logsShown are shared by the copy and toggle listeners and the crash-dump
        // thread.
        val stillShown = ActivityCallback(this, view, 1)
        val toggle = view.findViewById<Button>(R.id.tool_error_related_toggle)
        val relatedLogs = view.findViewById<TextView>(R.id.tool_error_related_logs)
        val logsShown = Ref.BooleanRef()
        val copy = view.findViewById<Button>(R.id.tool_error_copy)
        copy.visibility = View.VISIBLE
        copy.setOnClickListener(CopyErrorClickListener(view, this, logsShown, relatedLogs))
        toggle.visibility = View.VISIBLE
        toggle.setOnClickListener(
            ToggleLogsClickListener(relatedLogs, toggle, logsShown, this, filter, stillShown)
        )
        // Log collection runs on its own thread so the screen shows at once.
        Thread(
            CrashReportTask(this, extraLogs, isCrashLine, stillShown, unconfirmed, crashLogsMessage, view, title, noCrashText),
            "crash-dump"
        ).start()
        return view
    }

    /**
     * gameCrash is set first so onSaveInstanceState keeps the report and restoreSavedState will
     * not load the tool over it.
     */
    fun showGameCrash(report: CrashReport) {
        gameCrash = report
        // The pid is padded with spaces, so pid 1234 gives " 1234 "; this token goes to the line
        // filter and the extra-logs callback.
        val pidToken = " " + report.pid + " "
        val message = getString(
            if (report.outOfMemory) R.string.game_out_of_memory else R.string.game_crashed
        )
        val unconfirmed = !report.confirmed
        // The text shown when no crash of this process is found depends on whether the game ended
        // on a fatal error.
        val noCrashText = if (report.fatalError)
            "(none: the game ended itself on a fatal error, see Game errors)"
        else "(no crash of this process)"
        showCrashDetails(
            report.report,
            message,
            R.string.continue_to_tool,
            LinePredicate(pidToken, 1),
            unconfirmed,
            LogLineMatcher(this, report, 0),
            LogLineMatcher(report, this),
            ActivityCallback(this, pidToken, 2),
            noCrashText
        )
    }

    /** Builds the tool WebView with its bridges, restoring [bundle] when it has a page state. */
    fun loadTool(bundle: Bundle?) {
        // Clearing gameCrash means the crash report is no longer saved once the tool is loading.
        gameCrash = null
        releaseWebView(keepBridges = false)
        val loading = root.findViewById<View>(R.id.tool_loading)
        // An existing loading view is kept and every other child removed. The loop runs backward
        // so removing a child does not shift the indices still to visit.
        if (loading == null) {
            root.removeAllViews()
            showLoadingView()
        } else {
            for (i in root.childCount - 1 downTo 0) {
                if (root.getChildAt(i) !== loading) {
                    root.removeViewAt(i)
                }
            }
        }
        // Creating a WebView throws when no WebView is usable; the error page then replaces the
        // loading view and no bridges are created.
        val view = try {
            WebView(this)
        } catch (e: RuntimeException) {
            Log.e("ModTool", "WebView is unavailable", e)
            val message = e.message?.takeUnless { it.isBlank() } ?: "no message"
            showErrorPage("WebView is unavailable (${e.javaClass.simpleName}): $message")
            return
        }
        webView = view
        val gate = LaunchGate(applicationContext)
        // Shared with SessionWebViewClient, which receives the same bundle, and cleared below when
        // nothing is restored.
        val restoring = Ref.BooleanRef()
        restoring.element = bundle != null
        view.settings.javaScriptEnabled = true
        // File access is granted only while a saved page is being restored and is turned off again
        // for a fresh load; network loads stay blocked until verification passes.
        view.settings.domStorageEnabled = false
        view.settings.allowFileAccess = true
        view.settings.allowContentAccess = false
        view.settings.blockNetworkLoads = true
        view.settings.setSupportZoom(false)
        view.settings.builtInZoomControls = false
        view.settings.displayZoomControls = false
        // textZoom follows the system font scale; a fontScale of 1.15 gives 115.
        view.settings.textZoom = (view.resources.configuration.fontScale * 100).roundToInt()
        view.webChromeClient = WebChromeClient()
        view.webViewClient = SessionWebViewClient(this, gate, restoring, bundle)
        // GameLauncher, GameManager and LibraryBridge share the same LaunchGate.
        view.addJavascriptInterface(
            GameLauncherBridge(gate, ActivityCallback(this, view, 3)),
            "GameLauncher"
        )
        // One GameManager is shared by the game manager bridge, save data, and the translation
        // pack and mobile patch functions passed to ModuleManager.
        val files = GameManager(applicationContext)
        val manager = GameManagerBridge(files, gate, inputState, UiThreadTask(this, 1), UiThreadTask(this, 2))
        gameManager = manager
        view.addJavascriptInterface(manager, "GameManager")
        val savedata = SavedataBridge(
            applicationContext,
            files,
            UiThreadTask(this, 3),
            WebBridge(this, 0),
            WebBridge(this, 1),
            WebBridge(this, 2)
        )
        savedataManager = savedata
        view.addJavascriptInterface(savedata, "SavedataManager")
        val mods = ModBridge(applicationContext, gate, UiThreadTask(this, 4), WebBridge(this, 3))
        nativeMods = mods
        view.addJavascriptInterface(mods, "NativeMods")
        val modules = ModuleManager(
            applicationContext,
            mods,
            files::installTranslationPack,
            files::removeTranslationPack,
            files::installMobilePatch,
            WebBridge(this, 4)
        )
        library = modules
        view.addJavascriptInterface(LibraryBridge(modules, gate), "Library")
        val ai = AiModBridge(applicationContext, gate, UiThreadTask(this, 0))
        aiMod = ai
        view.addJavascriptInterface(ai, "AiMod")
        view.setBackgroundColor(getColor(R.color.app_background))
        // Inserted at index 0 so a loading view still attached stays drawn on top.
        root.addView(
            view,
            0,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // restoreState returns null when there is no saved page or it cannot be restored; only
        // then is the page loaded fresh.
        val restored = bundle?.getBundle(STATE_TOOL_WEBVIEW)?.let { view.restoreState(it) }
        if (restored == null) {
            restoring.element = false
            view.settings.allowFileAccess = false
            // The page is served only from a verified set.
            if (ServedSetVerifier.installAndVerify(view.context) && ServedSetVerifier.isVerified()) {
                // Extra bridges are added only after verification succeeds, and each is wrapped so
                // a failure does not stop the load.
                runCatching { view.addJavascriptInterface(UiSession.UiImageBridge, "MbImages") }
                runCatching { view.addJavascriptInterface(SessionBridge(view), "__mfsess") }
                runCatching { view.settings.blockNetworkLoads = false }
                // A daemon thread, so it does not keep the process alive.
                val thread = Thread(AppContextTask(view.context.applicationContext, 1), "mfsess-uihalf")
                thread.isDaemon = true
                thread.start()
                // Network loads were enabled just above, only for this verified page.
                view.loadUrl("https://appassets.androidplatform.net/mfsess/index.html")
            } else {
                val detail = ServedSetVerifier.failureDetail
                @Suppress("UNUSED_VARIABLE")
                val message = "the served set did not install and verify (" +
                    (detail ?: "no detail") +
                    "); the tool page will not load, and there is no fallback by design"
            }
        }
        // A WebView built while the activity is paused is paused at once, and onResume resumes it.
        if (!resumed) {
            view.onPause()
        }
    }

    /**
     * Every error page starts from an empty root; the details text stays hidden when blank.
     */
    fun showErrorPage(details: String?): View {
        releaseWebView(keepBridges = false)
        root.removeAllViews()
        val view = layoutInflater.inflate(R.layout.tool_error, root, true)
        if (!details.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.tool_error_details).run {
                text = details
                visibility = View.VISIBLE
            }
        }
        // The retry button gets a RetryClickListener bound to this activity.
        view.findViewById<Button>(R.id.retry_tool).setOnClickListener(RetryClickListener(this))
        return view
    }

    fun showLoadingView() {
        // Does nothing when a loading view is already attached, so repeated calls add only one.
        if (root.findViewById<View>(R.id.tool_loading) != null) return
        layoutInflater.inflate(R.layout.tool_loading, root, true)
    }

    fun releaseWebView(keepBridges: Boolean) {
        val w = webView
        // webView is cleared before updateBackCallback runs, so the callback sees no page that can
        // go back and the input mode is already off.
        webView = null
        webReady = false
        inputState.mode = InputMode.OFF
        updateBackCallback()
        if (w != null) {
            // Unless keepBridges is set, loading is stopped and these four interfaces are removed
            // before the view is destroyed.
            if (!keepBridges) {
                w.stopLoading()
                w.removeJavascriptInterface("GameLauncher")
                w.removeJavascriptInterface("GameManager")
                w.removeJavascriptInterface("SavedataManager")
                w.removeJavascriptInterface("NativeMods")
            }
            (w.parent as? ViewGroup)?.removeView(w)
            w.destroy()
        }
        // shutdownNow interrupts running work and drops queued tasks; the references are cleared
        // so the next loadTool builds new bridges.
        savedataManager?.executor?.shutdownNow()
        savedataManager = null
        gameManager = null
        nativeMods?.executor?.shutdownNow()
        nativeMods = null
        library?.run { cancelDownload(); worker.shutdownNow(); downloader.shutdownNow(); pingPool.shutdownNow() }
        library = null
    }

    companion object {
        /**
         * The state keys must match between onSaveInstanceState and onCreate; the REFRESH and
         * FOLDER names must match globals defined by the page.
         */
        const val STATE_SUGGEST_CHANNEL = "suggestChannel"
        const val STATE_GAME_CRASH = "tool.gameCrash"
        const val STATE_PENDING_EXPORT_ID = "tool.pendingExportId"
        const val STATE_PENDING_TREE_OPERATION = "tool.pendingTreeOperation"
        const val STATE_TOOL_WEBVIEW = "tool.webview"
        const val STATE_TOOL_SCROLL_X = "tool.scrollX"
        const val STATE_TOOL_SCROLL_Y = "tool.scrollY"
        const val GAME_FOLDER_ACTION = "game"
        const val REFRESH_GAME = "__DORVAZA_REFRESH_GAME__"
        const val REFRESH_SAVEDATA = "__DORVAZA_REFRESH_SAVEDATA__"
        const val FOLDER_RESULT_CALL = "__DORVAZA_GAME_FOLDER_RESULT__"

        @JvmField
        val WHITESPACE = Regex("\\s+")

        /** The pid column of a threadtime logcat line, or null when it is not a number. */
        @JvmStatic
        fun pidOf(line: String): String? {
            val pid = WHITESPACE.split(line.trim(), 4).getOrNull(2)
            if (pid != null && pid.isNotEmpty()) {
                for (c in pid) {
                    if (!c.isDigit()) return null
                }
                return pid
            }
            return null
        }

        /** Recent lines of a logcat buffer, only the matching ones when [filter] is given. */
        @JvmStatic
        fun readLogcat(buffer: String, filter: ((String) -> Boolean)?, pids: Set<String>): String? =
            runCatching {
                // Dumps the last 300 lines of the buffer in threadtime format, with errors merged
                // into the output.
                val process = ProcessBuilder("logcat", "-d", "-b", buffer, "-t", "300", "-v", "threadtime")
                    .redirectErrorStream(true)
                    .start()
                // The whole output is read before waitFor, so the process cannot block on a full
                // pipe.
                var text = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                process.waitFor()
                if (filter != null) {
                    // Only lines for which the matcher, built from the pids and the filter,
                    // returns true are kept.
                    val keep = LogLineMatcher(pids, filter, 2)
                    text = text.lineSequence()
                        .filter { keep(it) as Boolean }
                        .joinToString("\n")
                }
                // Blank output gives null; otherwise the first 8000 characters are kept when
                // filtered, or 16000 unfiltered. Any exception along the way also gives null.
                text.trim().takeIf { it.isNotEmpty() }?.take(if (filter != null) 8000 else 16000)
            }.getOrNull()
    }

}
