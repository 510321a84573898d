/*
 * Runs the texture-cache jobs of GameManagerBridge against a small "mnb" tree on external storage.
 * The tree holds DDS headers in main/Textures, main/TexturesHD and one Native module, and
 * ShadowTextureCacheNative stands in for the native converter. Settings are chosen first through
 * setTextureSettings. Build, check and analyze then run in the background, and the tests poll
 * getTextureState until each job ends. Output lands under the cache dir as
 * <format>/<scope>/<key>.tex, and the build's outcome is also posted as notifications.
 */
package com.telbeno.mbwarband.game

import android.Manifest
import android.app.NotificationManager
import android.os.Environment
import app.launch.LaunchGate
import input.InputRouter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowTextureCacheNative
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The texture jobs of the "GameManager" bridge as MainActivity builds it, on a small game folder. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTextureCacheNative::class])
class TextureCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val root = File(Environment.getExternalStorageDirectory(), "mnb")
    private val cacheDir = GameStorage.getTextureCacheDir(context)
    private lateinit var bridge: GameManagerBridge

    /**
     * Writes a 144-byte DDS file with the "DDS " magic and header size 124, height at 12 and width
     * at 16. It sets pixel-format flags 4 (FourCC) at 80 and "DXT1" at 84, and leaves 16 zero data
     * bytes.
     */
    private fun dds(path: String, width: Int, height: Int): File {
        val header = ByteBuffer.allocate(128 + 16).order(ByteOrder.LITTLE_ENDIAN)
        header.put("DDS ".toByteArray()).putInt(4, 124).putInt(12, height).putInt(16, width).putInt(80, 4)
        header.position(84); header.put("DXT1".toByteArray())
        return File(root, path).apply { parentFile!!.mkdirs(); writeBytes(header.array()) }
    }

    /**
     * Reads width at 16 and height at 12, the same offsets dds() writes.
     */
    private fun size(tex: File): Pair<Int, Int> =
        ByteBuffer.wrap(tex.readBytes()).order(ByteOrder.LITTLE_ENDIAN).let { it.getInt(16) to it.getInt(12) }

    /**
     * Builds the expected path with the same textureKey the code under test uses, so the test does
     * not depend on how keys are formed.
     */
    private fun tex(format: String, scope: String, relative: String) = File(cacheDir, "$format/$scope/${textureKey(relative)}.tex")

    private fun textures(reply: String) = JSONObject(reply).also { assertTrue(reply, it.getBoolean("ok")) }.getJSONObject("textures")

    private fun settings(format: String, maxSize: Int = 0, exception: String = "original") =
        textures(bridge.setTextureSettings("""{"format":"$format","source":"cache","maxSize":$maxSize,"exceptionSize":"$exception"}"""))

    /**
     * Polls every 20 ms for up to 20 s because the jobs run off the test thread. Here check is
     * Kotlin's check(Boolean), not the no-argument helper below.
     */
    private fun waitFor(done: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            val state = textures(bridge.getTextureState())
            if (done(state)) return state
            check(System.currentTimeMillis() < end) { "job did not finish" }
            Thread.sleep(20)
        }
    }

    private fun build(): JSONObject {
        // The job must report running as soon as it starts. The final progress is taken once
        // running turns false.
        assertTrue(textures(bridge.buildTextureCache()).getJSONObject("progress").getBoolean("running"))
        return waitFor { !it.getJSONObject("progress").getBoolean("running") }.getJSONObject("progress")
    }

    private fun check(): JSONObject {
        textures(bridge.checkTextureCache())
        return waitFor { !it.getBoolean("checking") }
    }

    @Before
    fun setUp() {
        // Both trees are wiped, so each test sees only the textures created here.
        root.deleteRecursively()
        cacheDir.deleteRecursively()
        dds("main/Textures/grass.dds", 4, 4)
        dds("main/Textures/font.dds", 1024, 1024)
        dds("main/Textures/big.dds", 1024, 512)
        dds("main/TexturesHD/grass.dds", 8, 8)
        dds("patch/Modules/Native/Textures/banner.dds", 4, 4)
        File(root, "patch/Modules/Native/module.ini").writeText("")
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The input router and both callbacks do nothing, since only texture calls are made.
        bridge = GameManagerBridge(GameManager(context), LaunchGate(context), InputRouter { _, _ -> }, {}, {})
        // cancelRequested lives on the shared TextureConversion object. Resetting it keeps a
        // cancel from another test out of this one.
        TextureConversion.cancelRequested.set(false)
    }

    @Test
    fun buildConvertsEveryTextureAndNotifies() {
        assertEquals("etc2", settings("etc2", 256, "double").getString("format"))
        val progress = build()
        // The four textures are grass, font and big in main plus banner in Native. The HD grass
        // counts as the same texture as main's grass.
        assertEquals(listOf(4, 4, 0), listOf("total", "done", "failed").map(progress::getInt))
        // The HD folder's grass.dds replaces the one in main/Textures.
        assertEquals(8 to 8, size(tex("etc2", "main", "Textures/grass.dds")))
        // The converter was handed the size limit with the exception bit (sizeCode): font.dds may be twice 256.
        assertEquals(512 to 512, size(tex("etc2", "main", "Textures/font.dds")))
        // Module textures are kept under the scope "module/Native".
        assertTrue(tex("etc2", "module/Native", "Textures/banner.dds").isFile)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertNull(notifications.getNotification(32380))
        // Only the notification with id 32381 is present after the build, and its title is
        // "Texture cache ready".
        assertEquals("Texture cache ready", notifications.getNotification(32381).extras.getString("android.title"))
    }

    @Test
    fun checkReportsScopesAndCacheBytesAndClearEmptiesTheCache() {
        settings("original")
        // Nothing is known of the cache before it is checked.
        assertTrue(textures(bridge.getTextureState()).isNull("ready"))
        val before = check()
        // Before any build, both main and module/Native report ready false.
        assertEquals("""[{"scope":"main","ready":false},{"scope":"module\/Native","ready":false}]""", before.getJSONArray("scopes").toString())
        assertFalse(before.getBoolean("ready"))
        build()
        val after = check()
        assertTrue(after.getBoolean("ready"))
        assertEquals("original", after.getString("resolvedFormat"))
        // One skip marker per texture, nothing converted.
        val files = cacheDir.walkTopDown().filter { it.isFile }.toList()
        assertEquals(4, files.size)
        // cacheBytes equals the summed size of every file in the cache.
        assertEquals(files.sumOf { it.length() }, after.getLong("cacheBytes"))

        val cleared = textures(bridge.clearTextureCache())
        // Clearing removes the cache folder itself and resets cacheBytes to 0 and ready to false.
        assertFalse(cacheDir.exists())
        assertEquals(0L, cleared.getLong("cacheBytes"))
        assertFalse(cleared.getBoolean("ready"))
    }

    @Test
    fun analyzeCountsReadyEntriesAndOrphans() {
        settings("etc2")
        build()
        // gone.dds has no source texture, so the audit should count this file as unused.
        val orphan = File(cacheDir, "etc2/main/textures/gone.dds.tex").apply { writeText("old") }
        assertTrue(textures(bridge.analyzeTextures()).getJSONObject("audit").getBoolean("running"))
        val report = waitFor { !it.getJSONObject("audit").getBoolean("running") }.getJSONObject("audit").getJSONObject("report")
        assertFalse(report.getBoolean("failed"))
        // After an etc2 build with the shadow converter, the audit counts main's three textures
        // and Native's one as skipped, with none ready or missing.
        assertEquals("""[{"scope":"main","ready":0,"skipped":3,"missing":0},{"scope":"module\/Native","ready":0,"skipped":1,"missing":0}]""",
            report.getJSONArray("scopes").toString())
        assertEquals(1, report.getInt("unusedFiles"))
        // The unused bytes are exactly the orphan's length.
        assertEquals(orphan.length(), report.getLong("unusedBytes"))
        assertEquals(0, report.getJSONArray("missingTextures").length())
        val missingData = report.getJSONArray("missingData")
        // patch/GLShaders/techniques.xml is never created in this tree, so it must appear among
        // the missing data files.
        assertTrue("patch/GLShaders/techniques.xml" in (0 until missingData.length()).map(missingData::getString))
    }

    @Test
    fun cancelStopsTheBuild() {
        settings("etc2")
        // The forty extra textures make 44 in all, so a cancel sent right after the start arrives
        // before every one is converted.
        repeat(40) { dds("main/Textures/t$it.dds", 4, 4) }
        textures(bridge.buildTextureCache())
        textures(bridge.cancelTextureCache())
        val progress = waitFor { !it.getJSONObject("progress").getBoolean("running") }.getJSONObject("progress")
        assertTrue(cacheDir.walkTopDown().count { it.name.endsWith(".tex") } < 44)
        // done still reaches 44 although fewer .tex files exist, and no ready notification is
        // posted.
        assertEquals(44, progress.getInt("done"))
        assertNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(32381))
    }

    @Test
    fun badSettingsAreRefusedAndKeepTheOldOnes() {
        // Valid settings are stored first, so the refused ones can be shown not to replace them.
        settings("etc1", 512, "double")
        // The refused inputs are one with source "disk", one with exceptionSize "huge", one with
        // neither maxSize nor exceptionSize, and a bare string that is not JSON.
        for (bad in listOf("""{"format":"etc2","source":"disk","maxSize":0}""", """{"format":"etc2","source":"cache","maxSize":0,"exceptionSize":"huge"}""",
                """{"format":"etc2","source":"cache"}""", "etc2")) {
            assertFalse(bad, JSONObject(bridge.setTextureSettings(bad)).getBoolean("ok"))
        }
        // Left-out fields keep their values.
        val kept = settings("etc2", 1024, "")
        assertEquals(listOf("etc2", "1024", "double"), listOf("format", "maxSize", "exceptionSize").map(kept::getString))
    }
}
