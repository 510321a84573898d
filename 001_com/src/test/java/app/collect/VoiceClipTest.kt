package app.collect

import android.media.MediaFormat
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class VoiceClipTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A mono 16-bit clip of [samples] at 24 kHz, "decoded" by a pass-through codec. */
    private fun clip(name: String, samples: Int): Uri {
        val uri = Uri.parse("content://test/$name")
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(context, uri, null),
            MediaFormat.createAudioFormat("audio/test", 24_000, 1),
            ByteArray(samples * 2),
        )
        ShadowMediaCodec.addDecoder("audio/test", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        return uri
    }

    @Test
    fun refusesAClipUnderHalfASecondAndCutsOneOverEightSeconds() {
        val error = assertThrows(IOException::class.java) { importVoiceClip(context, "player", clip("short.ogg", 7_200)) }
        assertEquals("the clip is shorter than half a second", error.message)
        assertFalse(voiceClipFile(context, "player").exists())

        importVoiceClip(context, "player", clip("long.ogg", 240_000))
        assertEquals(44L + 192_000 * 2, voiceClipFile(context, "player").length())
    }
}
