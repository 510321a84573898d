/*
 * Checks that downloadModel continues an interrupted model download. A local ModelFileServer
 * serves a 100 000-byte file, the "ai.modelHost" preference points the app at it, and the part
 * file beside the target already holds the first 1000 bytes. The download must request only the
 * rest, complete the target, remove the part file and report progress up to the full size.
 */
package app.collect

import android.content.Context
import app.ai.ModelRef
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ModelFileServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The repeating 0..250 pattern makes a byte written at the wrong offset break the array
     * comparison.
     */
    private val bytes = ByteArray(100_000) { (it % 251).toByte() }

    @Test
    fun resumesAPartialDownloadThroughTheRedirect() {
        val root = Files.createTempDirectory("models").toFile()
        File(root, "sub").mkdirs()
        File(root, "sub/m.gguf").writeBytes(bytes)
        ModelFileServer(root).use { server ->
            context.getSharedPreferences("game_manager", Context.MODE_PRIVATE).edit().putString("ai.modelHost", server.url()).commit()
            val model = ModelRef("tts", "hf", "me/repo", "sub/m.gguf")
            val target = modelFileFor(context, model)
            target.parentFile!!.mkdirs()
            partFileOf(target).writeBytes(bytes.copyOf(1000))
            val progress = mutableListOf<Long>()
            downloadModel(context, model, { false }, { done, _ -> progress += done })
            assertArrayEquals(bytes, target.readBytes())
            assertFalse(partFileOf(target).exists())
            // There is one request, with a range starting at 1000, the length of the part file.
            assertEquals(listOf("bytes=1000-"), server.ranges)
            assertEquals(100_000L, progress.last())
        }
    }
}
