/*
 * Wraps device services: a blocking HTTP fetch that runs on the caller's thread, main-thread posts
 * that start activities or show a toast, and a direct vibrate call. Posted calls use the
 * application context through a Handler on the main looper, so any thread may call them; the
 * restart calls pass the current process id and the session extras that MultiplayerRestartActivity
 * reads.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class ModDevice(context: Context) {
  val appContext: Context = context.applicationContext
  val handler = Handler(Looper.getMainLooper())
  val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.getSystemService(VibratorManager::class.java)?.defaultVibrator
                            else @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)

  /**
   * Any failure, including a URL whose connection is not an HttpURLConnection, returns null.
   */
  fun httpsGet(url: String): ByteArray? = try {
    (URL(url).openConnection() as HttpURLConnection).run {
      connectTimeout = 15_000
      readTimeout = 15_000
      try {
        (if (responseCode >= 400) errorStream else inputStream)?.use { response ->
          ByteArrayOutputStream().also { output ->
            val buffer = ByteArray(8192)
            while (true) {
              val size = response.read(buffer)
              if (size < 0) break
              output.write(buffer, 0, size)
              // The 4 MiB cap is checked after each write, so the body may pass it by up to one 8
              // KiB buffer before the throw, which the outer catch turns into null.
              if (output.size() > 4 * 1024 * 1024)
              {
                throw IllegalStateException("response too large")
              }
            }
          }.toByteArray()
        } ?: ByteArray(0)
      } finally { disconnect() }
    }
  }
  catch (_: Exception) { null }

  fun restartIntoMultiplayer(module: String, version: Int, join: String, host: Boolean) = handler.post {
    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context.
    appContext.startActivity(Intent(appContext, MultiplayerRestartActivity::class.java)
                               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                               .putExtra("multiplayer_game_pid", Process.myPid())
                               .putExtra("multiplayer_session_module", module)
                               .putExtra("multiplayer_session_version", version)
                               .putExtra("multiplayer_session_join", join)
                               .putExtra("multiplayer_session_host", host))
  }

  fun restartForMultiplayer() = handler.post {
    // Sends only the pid, so the restart screen finds no session module.
    appContext.startActivity(Intent(appContext, MultiplayerRestartActivity::class.java)
                               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                               .putExtra("multiplayer_game_pid", Process.myPid()))
  }

  fun openModuleDownload(module: String) = handler.post {
    // Does nothing when the package has no launch intent.
    appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.run {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      putExtra("module_download", module)
      appContext.startActivity(this)
    }
  }

  fun showMessage(text: String) = handler.post {
    Toast.makeText(appContext, text, Toast.LENGTH_LONG).show()
  }

  fun vibrate(durationMs: Int, strength: Int): Boolean {
    val device = vibrator ?: return false
    if (!device.hasVibrator()) return false
    // Example: 5000 ms becomes 1000 and 0 becomes 1; strength is likewise held to 1..255 when
    // amplitude control exists.
    val duration = durationMs.coerceIn(1, 1000).toLong()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val amplitude = if (device.hasAmplitudeControl()) strength.coerceIn(1, 255) else VibrationEffect.DEFAULT_AMPLITUDE
      device.vibrate(VibrationEffect.createOneShot(duration, amplitude))
    }
    else @Suppress("DEPRECATION") device.vibrate(duration)
    return true
  }
}
