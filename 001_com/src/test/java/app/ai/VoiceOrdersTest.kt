/*
 * Runs one heard phrase through OrderSession on the test thread and checks what reaches the native
 * side and the user. An unknown phrase makes no native call and only shows a toast.
 */
package app.ai

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ShadowNativeMods
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNativeMods::class])
class VoiceOrdersTest {
    private val session = OrderSession(RuntimeEnvironment.getApplication(), "en")

    @Before
    fun reset() = ShadowNativeMods.reset()

    /**
     * run is called directly, so the task works on the test thread; idling the main looper for 200
     * ms lets its posted toast appear.
     */
    private fun hear(text: String) {
        VoiceTask(session, text, 1).run()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun unknownPhraseOnlyToasts() {
        hear("sing a song")
        assertEquals(emptyList<String>(), ShadowNativeMods.calls)
        assertEquals("Unknown order: sing a song", ShadowToast.getTextOfLatestToast())
    }
}
