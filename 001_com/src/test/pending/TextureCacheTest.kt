package com.telbeno.mbwarband.game

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowTextureCacheNative
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The texture jobs as the "GameManager" bridge starts them, on a small game folder. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTextureCacheNative::class])
class TextureCacheTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val cache = TextureCache(context)
    private lateinit var root: File
    private lateinit var config: GameLaunchConfiguration
    private val idle = GameRecognitionState(false, null, null)

    private fun dds(file: File, width: Int, height: Int, fill: Int = 0): File {
        val header = ByteBuffer.allocate(128 + 16).order(ByteOrder.LITTLE_ENDIAN)
        header.put("DDS ".toByteArray()).putInt(4, 124).putInt(12, height).putInt(16, width).putInt(80, 4)
        header.position(84); header.put("DXT1".toByteArray())
        header.position(128); repeat(16) { header.put(fill.toByte()) }
        file.parentFile!!.mkdirs()
        file.writeBytes(header.array())
        return file
    }

    private fun size(tex: File): Pair<Int, Int> =
        ByteBuffer.wrap(tex.readBytes()).order(ByteOrder.LITTLE_ENDIAN).let { it.getInt(16) to it.getInt(12) }

    private fun settings(format: String, maxSize: Int = 0, exception: ExceptionSize = ExceptionSize.ORIGINAL) =
        cache.saveSettings(TextureSettings(format, TextureSourceKind.CACHE, maxSize, exception, false))

    private fun tex(format: String, scope: String, relative: String) =
        File(cache.cacheDir(), "$format/$scope/${textureKey(relative)}.tex")

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end) { "job did not finish" }; Thread.sleep(20) }
    }

    private fun build() {
        cache.buildTextureCache(config)
        waitFor { !TextureCache2.converting.get() }
    }

    @Before
    fun setUp() {
        root = tmp.newFolder("mnb")
        dds(File(root, "main/Textures/grass.dds"), 4, 4)
        dds(File(root, "main/Textures/font.dds"), 1024, 1024)
        dds(File(root, "main/Textures/big.dds"), 1024, 512)
        dds(File(root, "main/TexturesHD/grass.dds"), 8, 8)
        dds(File(root, "patch/Modules/Native/Textures/banner.dds"), 4, 4)
        config = GameLaunchConfiguration(root.path, File(root, "patch/Modules/Native").path, "Native", "en",
            LinkedHashMap<String, Boolean>(), ArrayList(), null, false, emptyMap<String, String>(), emptyList(),
            emptyList(), emptyMap(), listOf(File(root, "main/TexturesHD").path), 100, null)
        cache.cacheDir().deleteRecursively()
        TextureCache2.active.set(false)
    }

    @Test
    fun buildConvertsEveryTextureAndNotifies() {
        settings("etc2")
        build()
        val progress = cache.textureState(idle).progress
        assertEquals(4, progress.total)
        assertEquals(4, progress.done)
        assertEquals(0, progress.failed)
        assertFalse(progress.running)
        // The HD folder's grass.dds replaces the one in main/Textures.
        assertEquals(8 to 8, size(tex("etc2", "main", "Textures/grass.dds")))
        assertTrue(tex("etc2", "module/Native", "Textures/banner.dds").isFile)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertNull(notifications.getNotification(32380))
        assertEquals("Texture cache ready", notifications.getNotification(32381).extras.getString("android.title"))
    }

    @Test
    fun checkReportsScopesAndCacheBytes() {
        settings("original")
        cache.checkTextureCache(config)
        waitFor { !cache.status.checking }
        assertEquals(listOf(TextureScopeStatus("main", false), TextureScopeStatus("module/Native", false)), cache.status.scopes)
        build()
        cache.checkTextureCache(config)
        waitFor { !cache.status.checking }
        assertTrue(cache.status.scopes.all { it.ready == true })
        assertEquals("original", cache.status.format)
        val files = cache.cacheDir().walkTopDown().filter { it.isFile }.toList()
        assertEquals(4, files.size) // one skip marker per texture, nothing converted
        assertEquals(files.sumOf { it.length() }, cache.status.cacheBytes)
    }

    @Test
    fun analyzeCountsReadyEntriesAndOrphans() {
        settings("etc2")
        build()
        val orphan = File(cache.cacheDir(), "etc2/main/textures/gone.dds.tex").apply { writeText("old") }
        cache.analyzeTextures(config)
        waitFor { !cache.audit.running }
        val report = cache.audit.report!!
        assertFalse(report.failed)
        assertEquals(listOf(TextureScopeReport("main", 0, 3, 0), TextureScopeReport("module/Native", 0, 1, 0)), report.scopes)
        assertEquals(1, report.unusedFiles)
        assertEquals(orphan.length(), report.unusedBytes)
        assertTrue(report.missingTextures.isEmpty())
        assertTrue("patch/GLShaders/techniques.xml" in report.missingData)
    }

    @Test
    fun settingsAreKeptAndClearEmptiesTheCache() {
        settings("etc1", 512, ExceptionSize.DOUBLE)
        assertEquals(TextureSettings("etc1", TextureSourceKind.CACHE, 512, ExceptionSize.DOUBLE, false), cache.currentSettings())
        build()
        cache.clearTextureCache(config)
        assertFalse(cache.cacheDir().exists())
        assertEquals(0L, cache.status.cacheBytes)
        assertTrue(cache.status.scopes.none { it.ready == true })
    }

    @Test
    fun staleEntryIsRebuiltAndCurrentOneKept() {
        settings("etc2")
        build()
        val grass = tex("etc2", "main", "Textures/grass.dds")
        val banner = tex("etc2", "module/Native", "Textures/banner.dds")
        banner.setLastModified(1_000_000L)
        skipMarkerFile(grass).setLastModified(1_000_000L)
        dds(File(root, "main/TexturesHD/grass.dds"), 16, 16).setLastModified(2_000_000L)
        build()
        assertEquals(16 to 16, size(grass))
        assertEquals(1_000_000L, banner.lastModified())
    }

    @Test
    fun cancelStopsTheBuild() {
        settings("etc2")
        repeat(40) { dds(File(root, "main/Textures/t$it.dds"), 4, 4) }
        cache.buildTextureCache(config)
        TextureCache2.active.set(true) // what the bridge's cancelTextureCache sets
        waitFor { !TextureCache2.converting.get() }
        val converted = cache.cacheDir().walkTopDown().count { it.name.endsWith(".tex") }
        assertTrue(converted < 44)
        assertEquals(44, cache.textureState(idle).progress.done)
        assertNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(32381))
    }

    @Test
    fun texturesOverMaxSizeAreScaledAndExceptionsFollowTheirSize() {
        settings("original", 256)
        build()
        assertEquals(256 to 128, size(tex("original", "main", "Textures/big.dds")))
        assertFalse(tex("original", "main", "Textures/font.dds").exists())
        assertTrue(skipMarkerFile(tex("original", "main", "Textures/font.dds")).isFile)
        assertFalse(tex("original", "main", "Textures/grass.dds").exists())
        cache.clearTextureCache(config)
        settings("original", 256, ExceptionSize.DOUBLE)
        build()
        assertEquals(512 to 512, size(tex("original", "main", "Textures/font.dds")))
    }
}
