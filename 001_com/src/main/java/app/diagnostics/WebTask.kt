/*
 * Runs one of eight small jobs by kind, using three constructors that place their arguments into
 * kind, activity, first and second. The third constructor takes those arguments in a different
 * order from the first. The kinds cover importing or reporting game state, opening a save export
 * picker, showing an error page, setting text on a condition, restoring scroll, loading the tool
 * after first draw, importing a voice clip, and downloading a model.
 */
package app.diagnostics

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import app.ai.AiModBridge
import app.ai.DownloadState
import app.ai.ModelRef
import app.collect.downloadModel
import app.collect.importVoiceClip
import com.telbeno.mbwarband.MainActivity
import com.telbeno.mbwarband.game.GameManagerBridge
import org.json.JSONObject

// Runs one of several small activity tasks, selected by kind.
class WebTask : Runnable {
    @JvmField val kind: Int
    /**
     * Holds a MainActivity for kinds 0, 1, 2, 4 and 5, the text for kind 3, the clip name for kind
     * 6, and a DownloadState for any other kind.
     */
    @JvmField val activity: Any?
    @JvmField val first: Any?
    @JvmField val second: Any?

    constructor(activity: MainActivity, first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.activity = activity
        this.first = first
        this.second = second
    }

    /**
     * Always kind 6: first is the AiMod bridge, activity holds the clip name and second the source Uri, not an activity.
     */
    constructor(first: AiModBridge, activity: String, second: Uri) {
        this.kind = 6
        this.first = first
        this.activity = activity
        this.second = second
    }

    /**
     * The argument order is first, second, activity, kind, not that of the first constructor, so
     * positional callers must match this order.
     */
    constructor(first: Any?, second: Any?, activity: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.activity = activity
    }

    override fun run() {
        when (kind) {
            0 -> {
                val bridge = first as GameManagerBridge
                val uri = second as Uri?
                val main = activity as MainActivity
                // Locking the bridge serializes the read or import with other blocks that
                // synchronize on the same bridge.
                val reply: String = synchronized(bridge) {
                    // A pending (busy) reply is sent as it stands and no state is built; otherwise
                    // a null uri reports the current snapshot and a non-null one imports first.
                    bridge.busyGuard.busyMessage() ?: try {
                        JSONObject().put("ok", true)
                            .put(
                                "state",
                                GameManagerBridge.stateToJson(
                                    if (uri == null) bridge.service.currentState()
                                    else bridge.applyStorageDefault(bridge.service.importFrom(uri))
                                )
                            )
                            .toString()
                    } catch (e: Exception) {
                        // the current state is still reported when it can be read
                        JSONObject().put("ok", false).put("error", e.message)
                            .put("state", runCatching { GameManagerBridge.stateToJson(bridge.service.currentState()) }.getOrNull())
                            .toString()
                    }
                }
                // The reply string is built off the lock and then handed to the UI thread.
                main.runOnUiThread(JsResultRunnable(main, reply, 4))
            }
            1 -> {
                val title = second as String?
                val main = activity as MainActivity
                // The export id is stored before the picker opens and cleared again when no picker
                // app exists.
                main.pendingExportId = first as String?
                try {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setType("application/octet-stream")
                    intent.putExtra(Intent.EXTRA_TITLE, title)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    main.startActivityForResult(intent, 1202)
                } catch (e: ActivityNotFoundException) {
                    main.pendingExportId = null
                    main.savedataManager?.notifyError("noDocumentPicker")
                }
            }
            2 -> {
                val main = activity as MainActivity
                // The error page is shown only if the activity is alive and its web view is still
                // the one this task was created for.
                if (!main.isDestroyed && main.webView === (first as WebView?)) {
                    main.showErrorPage(second as String)
                }
            }
            3 -> {
                // The condition is checked at run time, so text computed earlier is dropped if it
                // no longer holds.
                if ((first as () -> Boolean)()) {
                    val text = activity as String
                    (second as TextView).text = text
                }
            }
            4 -> {
                val current = (activity as MainActivity).webView
                val view = first as WebView?
                if (current === view) {
                    val state = second as Bundle?
                    view!!.scrollTo(state?.getInt("tool.scrollX") ?: 0, state?.getInt("tool.scrollY") ?: 0)
                }
            }
            5 -> {
                val main = activity as MainActivity
                // Removing a listener from an observer that is no longer alive throws, so liveness
                // is checked first.
                if (main.root.viewTreeObserver.isAlive) {
                    main.root.viewTreeObserver.removeOnDrawListener(first as DrawOnceListener)
                }
                if (!main.isFinishing && !main.isDestroyed) {
                    main.loadTool(second as Bundle?)
                }
            }
            6 -> {
                val manager = first as AiModBridge
                val name = activity as String
                val uri = second as Uri
                try {
                    // A failure is recorded as its message, or its class simple name when the
                    // message is null.
                    importVoiceClip(manager.context, name, uri)
                } catch (e: Exception) {
                    manager.importError = e.message ?: e.javaClass.simpleName
                } finally {
                    // The importing slot is cleared on success and failure alike.
                    manager.importingSlot = null
                }
            }
            else -> {
                val manager = first as AiModBridge
                val model = second as ModelRef
                val state = activity as DownloadState
                try {
                    // The download polls state.cancelled to stop and writes progress as bytes done
                    // and total into the shared state.
                    downloadModel(manager.context, model, { state.cancelled }, { done, total -> state.downloaded = done; state.total = total })
                } catch (e: InterruptedException) {
                    // an interrupted download ends without an error
                } catch (e: Exception) {
                    // As in kind 6, the error text falls back to the exception class name when
                    // there is no message.
                    state.error = e.message ?: e.javaClass.simpleName
                } finally {
                    // inProgress is cleared on every exit, including interruption and error.
                    state.inProgress = false
                }
            }
        }
    }
}
