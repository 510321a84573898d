/*
 * Checks importVoiceClip's length limits on clips decoded through Device, which reports each clip
 * as mono 16-bit audio at 24 kHz.
 */
package app.collect

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Device
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class VoiceClipTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A mono 16-bit clip of [samples] at 24 kHz, as the device decodes it. */
    private fun clip(name: String, samples: Int): Uri = Uri.parse("content://test/$name").also { Device.decodes(it, 24_000, 1, ByteArray(samples * 2)) }

    @Test
    fun refusesAClipUnderHalfASecondAndCutsOneOverEightSeconds() {
        // 7 200 samples at 24 000 per second is 0.3 s, below the half-second floor, and nothing is
        // saved.
        val error = assertThrows(IOException::class.java) { importVoiceClip(context, "player", clip("short.ogg", 7_200)) }
        assertEquals("the clip is shorter than half a second", error.message)
        assertFalse(voiceClipFile(context, "player").exists())

        importVoiceClip(context, "player", clip("long.ogg", 240_000))
        // 240 000 samples is 10 s, cut to 8 s or 192 000 samples of 2 bytes each, plus a 44-byte
        // header.
        assertEquals(44L + 192_000 * 2, voiceClipFile(context, "player").length())
    }
}
