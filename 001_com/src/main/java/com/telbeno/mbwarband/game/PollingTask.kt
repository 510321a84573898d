/*
 * Runs one of two self-repeating checks chosen by kind. Kind 0 waits for the app's game process to
 * end and then relaunches; any other kind polls native keyboard requests while the keyboard is
 * shown. Each check repeats by posting this same runnable again, and the loop stops once a pass
 * returns without posting. target is cast to the type its kind needs, so a mismatched pair throws
 * ClassCastException.
 */
package com.telbeno.mbwarband.game

import android.app.ActivityManager
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.telbeno.mbwarband.MainActivity

class PollingTask(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> relaunchGame()
            else -> pollKeyboard()
        }
    }

    private fun pollKeyboard() {
        val controller = target as KeyboardController
        if (!controller.keyboardShown) {
            return
        }
        // A negative request ends polling, and 0 resets the mode and dismisses the text line. Any
        // other value that differs from inputMode switches to it, so a repeated value does
        // nothing.
        val request = NativeMods.instance.keyboardRequest()
        if (request >= 0) {
            if (request == 0) {
                controller.inputMode = 0
                controller.inputLine?.dismiss()
            } else if (request != controller.inputMode) {
                controller.inputMode = request
                controller.showTextLine(request)
            }
            // Polls again every 50 ms until a negative request arrives or the keyboard is hidden.
            controller.activity.window.decorView.postDelayed(this, 50L)
        }
    }

    private fun relaunchGame() {
        val activity = target as MultiplayerRestartActivity
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val processes = activity.getSystemService(ActivityManager::class.java)?.runningAppProcesses ?: emptyList()
        // The game runs in a separate process named after the package plus ":game".
        val gameRunning = processes.any { it.processName == "${activity.packageName}:game" }
        // Keep waiting for the game process to end until the deadline passes
        if (gameRunning && SystemClock.elapsedRealtime() < activity.restartDeadline) {
            activity.handler.postDelayed(this, 100L)
            return
        }
        // Rebuilds the session from the extras that writeToIntent sets; a blank or missing module
        // gives no session.
        val session = activity.getIntent()?.let { intent ->
            val module = intent.getStringExtra("multiplayer_session_module")?.takeIf { it.isNotBlank() }
            if (module == null) {
                null
            } else {
                MultiplayerSession(
                    module = module,
                    version = intent.getIntExtra("multiplayer_session_version", 0),
                    join = intent.getStringExtra("multiplayer_session_join").orEmpty(),
                    host = intent.getBooleanExtra("multiplayer_session_host", false)
                )
            }
        }
        var canUseNativeRestart = true
        if (session != null) {
            val module = session.module
            // A thrown failure is logged and, like a false result, sends the launch to
            // MainActivity.
            val result = runCatching { GameManager(activity).selectModuleByName(module) }
            result.exceptionOrNull()?.let { Log.w("MultiplayerRestart", "Could not select module $module", it) }
            canUseNativeRestart = result.getOrDefault(false)
        }
        // GameLaunchActivity is chosen only when the game process has ended rather than timed out
        // and any selection succeeded. For example, a deadline passed with the game still alive
        // opens MainActivity.
        val cls = if (!gameRunning && canUseNativeRestart) GameLaunchActivity::class.java else MainActivity::class.java
        val launchIntent = Intent(activity, cls)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (cls == GameLaunchActivity::class.java) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        // Passed on unchanged, defaulting to true when the incoming intent lacks it.
        launchIntent.putExtra(
            "multiplayer_trusted_mods_only",
            activity.getIntent().getBooleanExtra("multiplayer_trusted_mods_only", true)
        )
        launchIntent.putExtra("com.telbeno.mbwarband.FROM_TOOL", true)
        // Session extras go only to the game launch.
        if (cls == GameLaunchActivity::class.java && session != null) {
            session.writeToIntent(launchIntent)
        }
        activity.startActivity(launchIntent)
        activity.finish()
    }
}
