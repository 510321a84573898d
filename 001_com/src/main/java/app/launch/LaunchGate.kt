package app.launch

import android.content.Context
import com.telbeno.mbwarband.game.isGameProcessRunning
import java.util.UUID

/**
 * The one gate that MainActivity hands to every bridge of a tool page. The bridges refuse with
 * [BUSY] while the game's process runs, from its launch on, and the gate holds the token of the
 * one mod settings frame that may be open at a time.
 */
class LaunchGate(private val context: Context) {
    /** The token of the open settings frame, or null when none is open. */
    @Volatile
    var token: String? = null

    /** The same token, as the page client sees it: a new page load closes the frame. */
    var pending: String?
        get() = token
        set(value) { token = value }

    /** While the game's process (":game") runs, as the tool's own process can see it. */
    fun isBusy(): Boolean = isGameProcessRunning(context)

    fun isClaimed(): Boolean = isBusy()

    /** Whether calls are refused right now; it only reports, with no reply. */
    fun refusesCalls(): Boolean = isBusy()

    /** The reply a gated call returns instead of running, or null when it may run. */
    fun busyMessage(): String? = if (isBusy()) BUSY else null

    fun blockedResponse(): String? = busyMessage()

    fun authorize(): String? = busyMessage()

    fun currentStatus(): String? = busyMessage()

    /** Opens the settings frame: a new token, or null while another frame still holds one. */
    @Synchronized
    fun claimFrameToken(): String? {
        if (token != null) return null
        return UUID.randomUUID().toString().also { token = it }
    }

    companion object {
        const val BUSY = "{\"ok\":false,\"error\":\"busy\"}"
    }
}
