/*
 * Exercises ModuleManager and LibraryBridge against a ModelFileServer that serves files from a
 * cache folder: a library.json index, zipped packages, a preview image and a ping address. start
 * wires them as MainActivity does, with GameManager's pack hooks writing into a custom game
 * folder, and collects every event the manager reports as JSON. Bridge calls return at once while
 * the work runs on the manager's worker and downloader executors, so each step drains them with
 * idle before checking the state, installed.json and the files under the app's library folder.
 * Tests cover installing each kind, a checksum mismatch, cancelling a download and an unreadable
 * index.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import app.bridge.ModBridge
import app.bridge.ModManager
import app.bridge.ReviewStatus
import app.diagnostics.UiThreadTask
import app.diagnostics.WebBridge
import app.launch.LaunchGate
import com.telbeno.mbwarband.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock
import stubs.ModelFileServer

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The served directory; item and start write the downloadable files and the index into it.
     */
    private val site = File(context.cacheDir, "site").apply { mkdirs() }
    private val server = ModelFileServer(site)
    /**
     * Each event text the manager reports, parsed; a copy-on-write list, so adds from the listener
     * and reads by the test need no locking.
     */
    private val events = CopyOnWriteArrayList<JSONObject>()
    /**
     * Set by start; stop relies on start having run.
     */
    private lateinit var manager: ModuleManager
    private lateinit var bridge: LibraryBridge
    /**
     * When true, the listener cancels through the bridge at the first progress event.
     */
    private var cancelOnProgress = false
    /** A game folder with one module, which the game service's pack hooks write into. */
    private val game = File(context.cacheDir, "mnb")
    /**
     * An empty module.ini makes Test a module; the translation install copies its CSV into this
     * folder.
     */
    private val module = File(game, "patch/Modules/Test").apply { mkdirs(); File(this, "module.ini").writeText("") }

    @After
    fun stop() {
        // Stops all three executors so pending downloads or pings do not outlive the test, then
        // closes the server.
        listOf(manager.worker, manager.downloader, manager.pingPool).forEach { it.shutdownNow() }
        server.close()
    }

    /**
     * Builds a zip in memory; use closes the stream, writing the zip directory, before the bytes
     * are taken.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { out -> entries.forEach { (name, data) -> out.putNextEntry(ZipEntry(name)); out.write(data) } }
    }.toByteArray()

    /**
     * Lowercase hex, 64 characters, the form written into each index item.
     */
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * Builds one index entry pointing at file on the server and writes data there. A null sha
     * makes org.json drop the sha256 key, giving an item with no checksum.
     */
    private fun item(id: String, file: String, data: ByteArray, sha: String? = sha256(data)) = JSONObject()
        .put("id", id).put("version", "1.0").put("url", server.url() + "/" + file).put("sha256", sha)
        .also { File(site, file).writeBytes(data) }

    /** Serves the index, then starts the manager and bridge as MainActivity builds them and waits for the first refresh. */
    private fun start(index: String) {
        File(site, "library.json").writeText(index)
        // commit rather than apply, so the URL and storage path are on disk before the manager
        // reads them.
        context.getSharedPreferences("library", Context.MODE_PRIVATE).edit().putString("libraryUrl", server.url() + "/library.json").commit()
        context.getSharedPreferences("game_manager", Context.MODE_PRIVATE).edit()
            .putString("storage.kind", "custom").putString("storage.custom_path", game.path).commit()
        // As MainActivity builds them, with the game service's pack hooks.
        val gate = LaunchGate(context)
        // Built but not set up; it only serves as the activity for UiThreadTask and WebBridge.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        val mods = ModBridge(context, gate, UiThreadTask(activity, 4), WebBridge(activity, 3))
        val files = GameManager(context)
        // The hooks are GameManager's translation install, translation removal and mobile patch
        // install; the trailing lambda is the event listener.
        manager = ModuleManager(context, mods, files::installTranslationPack, files::removeTranslationPack, files::installMobilePatch) { text ->
            events.add(JSONObject(text))
            // Cancels from inside the listener while the download that sent the progress event is
            // still running.
            if (cancelOnProgress && events.last().getString("event") == "progress") bridge.cancel()
        }
        bridge = LibraryBridge(manager, gate)
        // Drains the first refresh of the index before any state is read.
        idle()
    }

    private fun idle() {
        // Each empty task waits behind what is already queued. The worker is waited on a second
        // time after the downloader, covering work queued onto it while a download ran.
        manager.worker.submit { }.get()
        manager.downloader.submit { }.get()
        manager.worker.submit { }.get()
    }

    private fun install(kind: String, id: String): JSONObject {
        // The bridge reply only says the job was accepted; the outcome is the last event carrying
        // a kind, read after idle, and last throws if there is none.
        assertTrue(JSONObject(bridge.install(kind, id)).getBoolean("ok"))
        idle()
        return events.last { it.has("kind") }
    }

    private fun installed() = JSONObject(File(context.filesDir, "library/installed.json").readText())

    private fun state() = JSONObject(bridge.getState()).getJSONObject("state")

    /**
     * Served as hd.png; the test only checks that it comes back as a PNG data URL.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 1, 2, 3)

    @Test
    fun refreshThenInstallEachKind() {
        // The null checksum leaves this item without sha256, and it still installs.
        val translation = item("ru-pack", "ru.zip", zip("files/menus.csv" to "a|b".toByteArray()), null).put("language", "ru")
        val resource = item("hd-pack", "hd.zip", zip("hd/textures/a.dds" to ByteArray(10))).put("image", server.url() + "/hd.png")
        val manifest = JSONObject().put("id", "author.mod").put("name", "Mod").put("author", "T").put("summary", "S")
            .put("category", "misc").put("version", "1.0").put("modAbi", 1).put("compatibility", JSONObject())
        // A mod package holds its manifest and an arm64 object, matching the ABI start reports.
        val mod = item("author.mod", "mod.zip", zip("manifest.json" to manifest.toString().toByteArray(), "mod.arm64.o" to ByteArray(8)))
        // Two patch entries name the same file in different letter case.
        val patch = item("patch", "patch.zip", zip("files/menus.txt" to "x".toByteArray(), "Menus.txt" to "y".toByteArray()))
        File(site, "hd.png").writeBytes(png)
        // The server entry points at the test server's /ping, so pingServers gets a real reply.
        start(JSONObject().put("localizations", JSONArray().put(translation)).put("resourcePacks", JSONArray().put(resource))
            .put("mods", JSONArray().put(mod)).put("mobilePatch", patch)
            .put("servers", JSONArray().put(JSONObject().put("name", "local").put("address", server.url() + "/ping"))).toString())
        assertEquals("ready", state().getString("status"))
        assertTrue(File(context.filesDir, "library/manifest.json").isFile)
        // The preview image is fetched and inlined as a base64 data URL.
        assertTrue(state().getJSONArray("resourcePacks").getJSONObject(0).getString("image").startsWith("data:image/png;base64,"))
        bridge.pingServers()
        idle()
        // Any non-negative ping means the server answered.
        assertTrue(state().getJSONArray("servers").getJSONObject(0).getInt("ping") >= 0)

        assertEquals("installed", install("localization", "ru-pack").getString("event"))
        assertTrue(File(context.filesDir, "library/localization/ru-pack/files/menus.csv").isFile)
        // The hook copies the pack's file into the module's languages/ru folder and records the
        // pack as the current language pack.
        assertEquals("a|b", File(module, "languages/ru/menus.csv").readText())
        assertEquals("pack:ru-pack", GameManager(context).currentState().languagePack?.id)
        assertEquals("ru", JSONObject(File(context.filesDir, "library/localization/ru-pack/pack.json").readText()).getString("language"))
        assertEquals("1.0", installed().getJSONObject("localization").getJSONObject("ru-pack").getString("version"))

        assertEquals("installed", install("resource", "hd-pack").getString("event"))
        assertTrue(File(context.filesDir, "library/resources/hd-pack/textures/a.dds").isFile)
        assertTrue(installed().getJSONObject("resource").getJSONObject("hd-pack").getBoolean("enabled"))
        // An enabled pack is a layer of what the game and the texture cache read.
        assertEquals(listOf(File(context.filesDir, "library/resources/hd-pack").path), GameManager.buildLaunchInfo(GameManager(context), "en", 1).libraryLayers)

        assertEquals("installed", install("mod", "author.mod").getString("event"))
        assertEquals("1.0", state().getJSONArray("mods").getJSONObject(0).getString("installedVersion"))
        // A library mod is turned on, not marked as reviewed.
        val mods = ModManager(context)
        assertEquals(ReviewStatus.UNREVIEWED, mods.report().installedMods.single { it.manifest.id == "author.mod" }.reviewStatus)
        assertTrue("author.mod" in mods.loadState().enabledIds)
        assertEquals("installed", install("mobilePatch", "patch").getString("event"))
        // A files/ entry is written; another replaces the file of that name, whatever its case, keeping a backup.
        assertEquals("y", File(game, "menus.txt").readText())
        assertEquals("x", File(game, "menus.txt.bak").readText())
        // The report counts one files/ entry written and one existing file replaced.
        assertEquals("files=1 patched=1 kept=0\n", File(game, "patch/mobile-patch.txt").readText())
        // The staging folder is gone once the installs finish.
        assertFalse(File(context.filesDir, "library/staging").exists())

        // Only parsed: the call fails the test if the reply lacks a state object.
        JSONObject(bridge.setResourcePackEnabled("hd-pack", false)).getJSONObject("state")
        assertFalse(state().getJSONArray("resourcePacks").getJSONObject(0).getBoolean("enabled"))
        assertFalse(installed().getJSONObject("resource").getJSONObject("hd-pack").getBoolean("enabled"))
        // Disabling drops the pack from the launch layers, while its files stay until
        // removeResourcePack.
        assertTrue(GameManager.buildLaunchInfo(GameManager(context), "en", 1).libraryLayers.isEmpty())
        bridge.removeResourcePack("hd-pack")
        assertFalse(File(context.filesDir, "library/resources/hd-pack").exists())
        assertFalse(installed().getJSONObject("resource").has("hd-pack"))

        bridge.removeTranslation("ru-pack")
        // Removing a translation also deletes the copy the hook made inside the module.
        assertFalse(File(module, "languages/ru/menus.csv").exists())
        assertFalse(File(context.filesDir, "library/localization/ru-pack").exists())
        assertFalse(installed().getJSONObject("localization").has("ru-pack"))
    }

    @Test
    fun checksumMismatchIsRefused() {
        // A digest that does not match the zip's bytes.
        val mod = item("author.mod", "mod.zip", zip("mod.json" to "{}".toByteArray()), "0".repeat(64))
        start(JSONObject().put("mods", JSONArray().put(mod)).toString())
        assertEquals("failed", install("mod", "author.mod").getString("event"))
        // The page gets a plain damaged-download message, and nothing is recorded as installed.
        assertEquals("the download is damaged", state().getString("error"))
        assertTrue(state().getJSONArray("mods").getJSONObject(0).isNull("installedVersion"))
    }

    @Test
    fun cancelStopsADownload() {
        // 8 shl 20 = 8,388,608 bytes, large enough for progress events before the download ends.
        val big = item("big", "big.zip", ByteArray(8 shl 20))
        start(JSONObject().put("resourcePacks", JSONArray().put(big)).toString())
        // Progress events are spaced by the clock; the page cancels on the first one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Set only after start, so progress during the first refresh cannot cancel anything.
        cancelOnProgress = true
        assertEquals("cancelled", install("resource", "big").getString("event"))
        // A cancelled install leaves no pack folder and no current task.
        assertFalse(File(context.filesDir, "library/resources/big").exists())
        assertNull(state().optJSONObject("task"))
    }

    @Test
    fun brokenIndexIsReportedAndTheCachedOneKept() {
        val cached = JSONObject().put("resourcePacks", JSONArray().put(item("hd-pack", "hd.zip", ByteArray(1)))).toString()
        File(context.filesDir, "library").mkdirs()
        // A cached index that a failed refresh must not overwrite.
        File(context.filesDir, "library/manifest.json").writeText(cached)
        start("{ not json")
        // An unreadable index sets status offline with an error, yet the cached entries are still
        // listed and the cache file keeps its exact text.
        assertEquals("offline", state().getString("status"))
        assertTrue(state().has("error"))
        assertEquals("hd-pack", state().getJSONArray("resourcePacks").getJSONObject(0).getString("id"))
        assertEquals(cached, File(context.filesDir, "library/manifest.json").readText())
    }
}
