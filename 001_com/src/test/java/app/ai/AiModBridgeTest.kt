/*
 * Robolectric tests of the AiMod bridge's JSON replies. They cover the model slots and the
 * fourteen voice slots, downloads from a local file server with cancel and remove, and voice
 * import through the system picker. Each test builds a fresh bridge on an unstarted MainActivity.
 * Results are read by parsing getState, which is polled when the work runs on another thread.
 */
package app.ai

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.collect.modelFileFor
import app.collect.modelRefFor
import app.collect.partFileOf
import app.collect.voiceClipFile
import app.diagnostics.UiThreadTask
import app.launch.LaunchGate
import com.telbeno.mbwarband.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Device
import stubs.ModelFileServer
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/** The page's "AiMod" bridge, built as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
class AiModBridgeTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).get()
    /**
     * Set as main.aiMod, as MainActivity does, so the picker result delivered to main in the
     * import test reaches this same bridge.
     */
    private val bridge = AiModBridge(main.applicationContext, LaunchGate(main.applicationContext), UiThreadTask(main, 0)).also { main.aiMod = it }
    private val settings = """{"tts-model":"me/repo","tts-file":"sub/m.gguf"}"""
    /**
     * The local file that the tts slot resolves to from the same tts-file value that settings
     * carries, so tests can seed and check it directly.
     */
    private val model = modelFileFor(main, modelRefFor(mapOf("tts-file" to "sub/m.gguf"), "tts"))

    private fun state() = JSONObject(bridge.getState(settings))
    private fun tts() = state().getJSONObject("models").getJSONObject("tts")

    /**
     * Polls every 20 ms for up to 20 seconds; check throws IllegalStateException with "timed out"
     * if the deadline comes first.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Serves a temp folder whose sub/m.gguf matches the tts-file of settings, and points the
     * ai.modelHost preference at that server. commit writes the preference synchronously, so the
     * bridge sees it before test runs.
     */
    private fun serve(file: (File) -> Unit, test: (ModelFileServer) -> Unit) {
        val root = Files.createTempDirectory("models").toFile()
        File(root, "sub").mkdirs()
        file(File(root, "sub/m.gguf"))
        ModelFileServer(root).use { server ->
            main.getSharedPreferences("game_manager", Context.MODE_PRIVATE).edit().putString("ai.modelHost", server.url()).commit()
            test(server)
        }
    }

    @Test
    fun stateListsTheModelsAndTheFourteenVoiceSlots() {
        // A 44-byte clip in the narrator slot makes the last of the fourteen slots custom, while
        // the first slot stays stock.
        voiceClipFile(main, "narrator").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(44))
        val state = state()
        assertTrue(state.getBoolean("ok"))
        assertEquals("https://huggingface.co/me/repo/resolve/main/sub/m.gguf", tts().getString("url"))
        assertTrue(tts().getBoolean("supported"))
        assertFalse(tts().getBoolean("complete"))
        assertEquals("Ternary-Bonsai-2-2B-PQ2_0.gguf", state.getJSONObject("models").getJSONObject("llm").getString("file"))
        val voices = state.getJSONArray("voices")
        assertEquals(14, voices.length())
        assertEquals("narrator", voices.getJSONObject(13).getString("slot"))
        assertTrue(voices.getJSONObject(13).getBoolean("custom"))
        assertFalse(voices.getJSONObject(0).getBoolean("custom"))
        assertTrue(state.isNull("importing"))
        assertFalse(state.getBoolean("picking"))
    }

    @Test
    fun downloadFetchesTheModelOnItsOwnThread() {
        // 300 000 bytes cycling through 0..250, so a misplaced or repeated chunk would change the
        // content compared below.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        serve({ it.writeBytes(bytes) }) {
            assertEquals("""{"ok":true}""", bridge.download("tts", settings))
            waitFor { !tts().getBoolean("downloading") }
            assertTrue(tts().getBoolean("complete"))
            assertEquals(300_000L, tts().getLong("bytes"))
            assertTrue(tts().isNull("error"))
            assertArrayEquals(bytes, model.readBytes())
        }
    }

    @Test
    fun cancelStopsTheDownloadAndKeepsWhatItHas() {
        // A sparse 1 GiB file, so the download is still under way when cancel is sent; the kept
        // part file must then be shorter than the whole.
        serve({ RandomAccessFile(it, "rw").use { file -> file.setLength(1L shl 30) } }) {
            bridge.download("tts", settings)
            assertEquals("""{"ok":true}""", bridge.cancel("tts", settings))
            waitFor { !tts().getBoolean("downloading") }
            assertFalse(tts().getBoolean("complete"))
            assertTrue(tts().isNull("error"))
            assertTrue(partFileOf(model).length() < (1L shl 30))
        }
    }

    @Test
    fun removeDeletesTheModelAndItsPartFile() {
        // A 10-byte model and a 5-byte part file, both of which remove must delete.
        model.parentFile!!.mkdirs()
        model.writeBytes(ByteArray(10))
        partFileOf(model).writeBytes(ByteArray(5))
        assertEquals("""{"ok":true}""", bridge.remove("tts", settings))
        assertFalse(model.exists())
        assertFalse(partFileOf(model).exists())
        assertEquals(0L, tts().getLong("bytes"))
    }

    @Test
    fun importVoicePicksAnAudioFileAndStoresItInTheSlot() {
        // one second of 48 kHz stereo, as the device decodes it
        val uri = Uri.parse("content://test/clip.ogg")
        // 48 000 frames of 16-bit stereo at 4 bytes each, every sample 8192, are what the stub
        // device decodes for this URI.
        val pcm = ByteBuffer.allocate(48_000 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(48_000) { pcm.putShort(8192).putShort(8192) }
        Device.decodes(uri, 48_000, 2, pcm.array())

        assertEquals("""{"ok":true}""", bridge.importVoice("villager-female"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(state().getBoolean("picking"))
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(1206, pick.requestCode)
        assertEquals("audio/*", pick.intent.type)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The conversion runs off the main thread; importing returns to null when it is done.
        waitFor { state().isNull("importing") }

        val state = state()
        assertTrue(state.isNull("importError"))
        assertTrue(state.getJSONArray("voices").getJSONObject(4).getBoolean("custom"))
        val wav = ByteBuffer.wrap(voiceClipFile(main, "villager-female").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The standard WAV header puts the channel count at offset 22, the sample rate at 24 and
        // the data size at 40. One second of mono 16-bit audio at 24 kHz is 24 000 samples, or 48
        // 000 bytes. Sample 1000 sits at 44 + 2 × 1000 and keeps the level within one step of
        // 8192.
        assertEquals(1, wav.getShort(22).toInt())
        assertEquals(24_000, wav.getInt(24))
        assertEquals(48_000, wav.getInt(40))
        assertEquals(8191, wav.getShort(44 + 2 * 1000).toInt())
    }

    @Test
    fun removeVoiceDeletesTheClip() {
        val clip = voiceClipFile(main, "narrator").apply { parentFile!!.mkdirs() }
        clip.writeBytes(ByteArray(44))
        assertEquals("""{"ok":true}""", bridge.removeVoice("narrator"))
        assertFalse(clip.exists())
    }

    @Test
    fun refusesANonGgufModelAndAnUnknownSlot() {
        // A file name without .gguf is refused before any download is tracked. "dragon" is not
        // among the fourteen slots, and neither refusal opens the picker.
        val refused = JSONObject(bridge.download("llm", """{"llm-file":"model.bin"}"""))
        assertEquals("only GGUF models are supported", refused.getString("error"))
        assertTrue(bridge.activeDownloads.isEmpty())
        for (reply in listOf(bridge.importVoice("dragon"), bridge.removeVoice("dragon"))) {
            assertEquals("""{"ok":false,"error":"unknown voice slot"}""", reply)
        }
        assertFalse(state().getBoolean("picking"))
    }
}
