/*
 * Runs one of five jobs chosen by kind, and reads the fields activity and webView as whatever
 * types that kind needs. Kind 0 starts the game activity from MainActivity. Kind 1 starts or stops
 * voice input for an OrderSession. Kind 2 validates the installed package version and then
 * releases a latch. Kind 3 stores a report byte array. Any other kind installs a mod from a Uri
 * and sends a JSON result. A field of the wrong type for its kind fails the cast with
 * ClassCastException.
 */
package app.diagnostics

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import app.ai.OrderSession
import app.ai.VoiceEventHandler
import app.bridge.ModBridge
import app.collect.launchGameActivitySafely
import app.collect.storeReport
import app.session.bridge.ReportBridge
import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.game.GameLaunchActivity
import com.telbeno.mbwarband.game.LaunchFlags
import com.telbeno.mbwarband.game.RuntimeSetup
import com.telbeno.mbwarband.game.VoiceInput
import com.telbeno.mbwarband.game.session.SessionHost
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

// Runs one of several background or launch tasks, selected by kind.
class BackgroundTask(@JvmField val activity: Any?, @JvmField val webView: Any?, @JvmField val kind: Int) : Runnable {

    /**
     * Each branch casts the two generic fields to the types its kind expects before using them.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val main = activity as MainActivity
                // The task can run after the page was replaced or the activity closed, so the
                // identity check drops stale posts, and launchingGame stops a repeated post from
                // launching twice.
                if (main.webView === webView && main.webReady && !main.launchingGame
                    && !main.isFinishing && !main.isDestroyed
                ) {
                    // The flag is set before the launch attempt so that any run arriving meanwhile
                    // fails the guard above.
                    main.launchingGame = true
                    val appContext = main.applicationContext
                    // created for its side effects on the runtime
                    RuntimeSetup(appContext)
                    LaunchFlags.launchRequested.set(true)
                    // When the helper returns false, the flag is cleared so that a later post can
                    // try again.
                    if (!main.launchGameActivitySafely(GameLaunchActivity::class.java) { LogLineFilter(2)(this) }) {
                        main.launchingGame = false
                    }
                }
            }
            1 -> {
                val session = activity as OrderSession
                val current = session.engine
                val target = webView as Activity
                var input: VoiceInput? = null
                // An existing engine is reused only when it is bound to the same activity;
                // otherwise a new one is built below.
                if (current != null && session.activity === target) {
                    input = current
                }
                if (input == null) {
                    // the engine is bound to one activity, so a new one replaces the old
                    input = VoiceInput(target, session.languageTag, VoiceEventHandler(session, 0), VoiceEventHandler(session, 1))
                    // The old engine is stopped before its reference is overwritten so that it is
                    // not left running with no owner.
                    session.engine?.stop()
                    session.engine = input
                    session.activity = target
                }
                // When availability is false nothing happens. Otherwise a non-null recognizer
                // leads to stop, and a null one clears active and calls start, so successive runs
                // alternate.
                if (input.availability.get() as Boolean) {
                    if (input.recognizer != null) {
                        input.stop()
                    } else {
                        input.active = false
                        input.start()
                    }
                }
            }
            2 -> {
                val context = activity as Context
                val latch = webView as CountDownLatch
                try {
                    val appContext = context.applicationContext
                    var attempts = 0
                    var valid = false
                    // This makes at most two attempts and stops at the first success: false then
                    // true ends after two, and false twice simply gives up.
                    while (!valid && attempts < 2) {
                        attempts++
                        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                        // longVersionCode exists only from API 28, so older devices fall back to
                        // the int versionCode widened to Long.
                        valid = SessionHost.validate(
                            appContext,
                            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
                        )
                    }
                } catch (e: Throwable) {
                    // failures are ignored; the latch is released below
                }
                // Waiters are released whether validation passed, failed or threw, and the latch
                // itself does not say which.
                latch.countDown()
            }
            3 -> {
                val bridge = activity as ReportBridge
                val data = webView as ByteArray
                runCatching {
                    val context = bridge.view.context
                    storeReport(context, data)
                }.getOrThrow()
            }
            else -> {
                val bridge = activity as ModBridge
                val uri = webView as Uri
                // Locking the bridge serializes this install with any other block that
                // synchronizes on the same bridge.
                val result: JSONObject = synchronized(bridge) {
                    try {
                        val stream = bridge.context.contentResolver.openInputStream(uri)
                            ?: throw IllegalStateException("could not open the file")
                        val manager = bridge.manager
                        // use closes the stream even when installPackage throws.
                        val installed = stream.use { manager.installPackage(it, false) }
                        JSONObject().put("ok", true)
                            .put("event", if (installed.replacedVersion == null) "installed" else "updated")
                            .put(
                                "mod",
                                JSONObject().put("id", installed.manifest.id).put("name", installed.manifest.name)
                                    .put("version", installed.manifest.version).put("previousVersion", installed.replacedVersion)
                            )
                            .put("state", bridge.stateToJson(bridge.manager.report()))
                    } catch (e: Exception) {
                        // org.json drops a key put with a null value, so an exception without a
                        // message yields just ok:false.
                        JSONObject().put("ok", false).put("error", e.message)
                    }
                }
                // The result is sent after the lock is released.
                bridge.importResults.send(result.toString())
            }
        }
    }
}
