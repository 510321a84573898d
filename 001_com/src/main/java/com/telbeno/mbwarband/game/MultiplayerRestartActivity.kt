/*
 * Reads the restart extras that ModDevice sends, picks the notice text from them and kills the
 * matching game process before the relaunch starts. restartRunnable waits until restartDeadline
 * passes, polling every 250 ms, then starts GameActivity with this activity's extras and finishes.
 */
package com.telbeno.mbwarband.game

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.TextView
import com.telbeno.mbwarband.m1p.R

/**
 * Shows a restart notice and ends the game process if it is still running. It then relaunches
 * the game on the session's module through GameLaunchActivity (PollingTask kind 0).
 */
class MultiplayerRestartActivity : Activity() {
  var gamePid = 0
  var restartDeadline = 0L
  val handler = Handler(Looper.getMainLooper())
  val restartRunnable: Runnable = object : Runnable {
    override fun run() {
      if (SystemClock.elapsedRealtime() < restartDeadline) {
        handler.postDelayed(this, 250)
        return
      }
      startActivity(Intent(this@MultiplayerRestartActivity, GameActivity::class.java).putExtras(intent))
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(TextView(this).apply {
      val failed = intent.getBooleanExtra("failed_mod_restart", false)
      // No session is built after a failed mod restart or when the module extra is missing or
      // blank; version defaults to 0 and join to empty.
      val restart = if (failed) null else intent?.let {
        it.getStringExtra("multiplayer_session_module")?.takeUnless(String::isBlank)?.let { module ->
          MultiplayerSession(module, it.getIntExtra("multiplayer_session_version", 0),
                             it.getStringExtra("multiplayer_session_join").orEmpty(),
                             it.getBooleanExtra("multiplayer_session_host", false))
        }
      }
      // Text choice: a failed restart first, then a session restart, else the plain mods restart
      // notice.
      setText(if (failed) R.string.mod_failed_restart else if (restart != null) R.string.multiplayer_session_restart else R.string.multiplayer_mods_restart)
      gravity = Gravity.CENTER
      setPadding(32, 32, 32, 32)
    })
    gamePid = intent.getIntExtra("multiplayer_game_pid", 0)
    // The process must match both the pid and the name package:game, so an unrelated process that
    // happens to have that pid is left alone.
    getSystemService(ActivityManager::class.java)?.runningAppProcesses
      .orEmpty().firstOrNull { it.pid == gamePid && it.processName == "$packageName:game" }
      ?.also {
        clearRunningProcess(applicationContext)
        android.os.Process.killProcess(it.pid)
      }
    // The relaunch (PollingTask kind 0) waits up to 5 seconds from here for the game process to end.
    restartDeadline = SystemClock.elapsedRealtime() + 5_000
    handler.post(PollingTask(0, this))
  }

  override fun onDestroy() {
    // Drops a pending relaunch so GameActivity is not started after this screen is gone.
    handler.removeCallbacks(restartRunnable)
    super.onDestroy()
  }
}
