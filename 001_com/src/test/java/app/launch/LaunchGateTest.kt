package app.launch

import com.telbeno.mbwarband.game.GameLauncherBridge
import com.telbeno.mbwarband.game.GameStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchGateTest {
    @After
    fun reset() {
        GameStorage.loadingStarted = false
        GameStorage.loadingDone = false
    }

    @Test
    fun busyFromLaunchUntilLoaded() {
        val gate = LaunchGate()
        var launches = 0
        val launcher = GameLauncherBridge(gate) { launches++ }
        launcher.launchGame()
        assertEquals(1, launches)
        assertNull(gate.authorize())

        GameStorage.loadingStarted = true
        launcher.launchGame()
        assertEquals(1, launches)
        assertEquals("busy", org.json.JSONObject(gate.busyMessage()!!).getString("error"))

        GameStorage.loadingDone = true
        assertNull(gate.blockedResponse())
        launcher.launchGame()
        assertEquals(2, launches)
    }

    @Test
    fun oneSettingsFrameTokenAtATime() {
        val gate = LaunchGate()
        val token = gate.currentToken()
        assertNotNull(token)
        assertNull(gate.currentToken())
        // A new page load clears it.
        gate.pending = null
        assertNotNull(gate.currentToken())
    }
}
