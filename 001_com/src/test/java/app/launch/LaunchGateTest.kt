package app.launch

import android.app.ActivityManager
import com.telbeno.mbwarband.game.GameLauncherBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchGateTest {
    private val context = RuntimeEnvironment.getApplication()

    /** What the tool's process sees on a device: the game's own process, ":game", among the running ones. */
    @Test
    fun busyWhileTheGameProcessRuns() {
        val gate = LaunchGate(context)
        var launches = 0
        val launcher = GameLauncherBridge(gate) { launches++ }
        launcher.launchGame()
        assertEquals(1, launches)
        assertNull(gate.authorize())

        val processes = shadowOf(context.getSystemService(ActivityManager::class.java))
        processes.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${context.packageName}:game", 4242, null)))
        launcher.launchGame()
        assertEquals(1, launches)
        assertEquals("busy", org.json.JSONObject(gate.busyMessage()!!).getString("error"))

        processes.setProcesses(emptyList())
        assertNull(gate.blockedResponse())
        launcher.launchGame()
        assertEquals(2, launches)
    }
}
