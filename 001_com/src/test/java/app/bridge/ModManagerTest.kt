/*
 * Exercises ModManager under Robolectric using mod packages built in memory. manifest assembles a
 * manifest JSON, zip packs it with the given files under one "pkg/" folder, and install hands the
 * zip bytes to installPackage. setUp fixes the device ABIs before each new manager, so a package
 * needs the mod.arm64.o object to install. After installing, tests change state through
 * applyModChange and updateSettings. They read it back through loadState, previewEnable,
 * compileMods, report, installMods and the key binding and touch layout loaders, and packages()
 * filters out bundled mods when checking what a test installed.
 */
package app.bridge

import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import com.telbeno.mbwarband.game.KeyBindingCatalog
import com.telbeno.mbwarband.game.TouchLayoutLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ModManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var manager: ModManager

    @Before
    fun setUp() {
        // These ABIs are set before the manager is built, which makes arm64-v8a the device's
        // 64-bit ABI; that is the name the first test's refusal message reports.
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        ShadowBuild.setSupported32BitAbis(arrayOf("armeabi-v7a"))
        manager = ModManager(context)
    }

    /**
     * Every text field gets a fixed value and modAbi is 1. compat maps each relation key, such as
     * "incompatible" or "supersedes", to a JSON array of mod ids, and an empty map yields an empty
     * compatibility object. extra runs last on the finished object, which is how tests add hooks,
     * settings or controls.
     */
    private fun manifest(id: String, version: String = "1.0.0", compat: Map<String, List<String>> = emptyMap(), extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("id", id).put("name", id).put("author", "T").put("summary", "S").put("category", "misc")
            .put("version", version).put("modAbi", 1)
            .put("compatibility", JSONObject().apply { compat.forEach { (k, v) -> put(k, JSONArray(v)) } })
            .apply(extra)

    /**
     * manifest.json is added after the given files, so an entry of that name in files would be
     * replaced by the manifest. Each entry is written under "pkg/", and the default is a single
     * 8-byte mod.arm64.o, which is enough to pass the device object check.
     */
    private fun zip(manifest: JSONObject, files: Map<String, ByteArray> = mapOf("mod.arm64.o" to ByteArray(8))): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                (files + ("manifest.json" to manifest.toString().toByteArray())).forEach { (name, data) ->
                    out.putNextEntry(ZipEntry("pkg/$name")); out.write(data); out.closeEntry()
                }
            }
        }.toByteArray()

    private fun install(manifest: JSONObject, files: Map<String, ByteArray> = mapOf("mod.arm64.o" to ByteArray(8))) =
        manager.installPackage(zip(manifest, files).inputStream(), false)

    /** The installed packages, less the bundled ones the app ships in assets/mods. */
    private fun packages() = manager.report().installedMods.filterNot { it.bundled }

    /**
     * This declares one INT field limited to 1..10 with default "3" and one BOOL field defaulting
     * to "true". The page it names, settings.html, is packed beside it by the settings test.
     */
    private val settings = JSONObject().put("page", "settings.html").put("fields", JSONArray()
        .put(JSONObject().put("key", "speed").put("type", "INT").put("label", "Speed").put("default", "3").put("min", 1).put("max", 10))
        .put(JSONObject().put("key", "on").put("type", "BOOL").put("label", "On").put("default", "true")))

    @Test
    fun refusesPackagesWithoutTheDeviceObjectOrWithAStrayManifest() {
        // Only the armv7 object is packed, so on the arm64-v8a device the package is refused.
        val noObject = assertThrows(IllegalArgumentException::class.java) { install(manifest("test.alpha"), mapOf("mod.armv7.o" to ByteArray(8))) }
        assertEquals("test.alpha: package does not support arm64-v8a", noObject.message)
        // The device object is present here, so the refusal comes from mod.jar alone, because the
        // manifest declares no Java component.
        val jarWithoutJava = assertThrows(IllegalArgumentException::class.java) { install(manifest("test.alpha"), mapOf("mod.arm64.o" to ByteArray(8), "mod.jar" to ByteArray(8))) }
        assertEquals("test.alpha: mod.jar requires a manifest Java component", jarWithoutJava.message)
        // Neither refused package leaves an installed entry behind.
        assertTrue(packages().isEmpty())
    }

    @Test
    fun conflictsBlockAndSupersededModsStayOut() {
        // Only test.alpha declares the incompatibility, yet enabling test.gamma later is refused,
        // so one side's declaration is enough.
        install(manifest("test.alpha", compat = mapOf("incompatible" to listOf("test.gamma"))))
        install(manifest("test.gamma"))
        install(manifest("test.delta", compat = mapOf("supersedes" to listOf("test.alpha"))))
        manager.applyModChange("test.alpha", true)
        val conflict = assertThrows(IllegalArgumentException::class.java) { manager.applyModChange("test.gamma", true) }
        assertEquals("test.alpha is incompatible with test.gamma", conflict.message)
        // The refused change leaves the enabled list as it was.
        assertEquals(listOf("test.alpha"), manager.loadState().enabledIds)

        // Enabling the superseding mod returns one SUPERSEDED notice naming test.delta, then
        // test.alpha. Compiling that selection keeps test.alpha out of the external mods.
        val state = manager.applyModChange("test.delta", true)
        assertEquals(ModNotice(NoticeKind.SUPERSEDED, "test.delta", "test.alpha", 0), state.notices.single())
        assertEquals(listOf("test.delta"), manager.compileMods(state.selection).externalMods.map { it.installed.manifest.id })
    }

    @Test
    fun overlappingPatchesAreRefused() {
        // Builds one PATCH hook of 8 bytes at the given offset in libMBExpMobile.so.
        fun patch(offset: String) = JSONArray().put(JSONObject().put("", "p1").put("mechanism", "PATCH").put("behavior", "EXCLUSIVE")
            .put("target", "libMBExpMobile.so").put("offset", offset).put("length", 8))
        install(manifest("test.alpha") { put("hooks", patch("0x1000")) })
        // A patch at 0x1000 with length 8 covers 0x1000 through 0x1007, so a patch starting at
        // 0x1004 overlaps it.
        install(manifest("test.beta") { put("hooks", patch("0x1004")) })
        manager.applyModChange("test.alpha", true)
        // previewEnable reports the overlap as its problem text instead of throwing.
        assertEquals("overlapping patches from test.alpha and test.beta", manager.previewEnable("test.beta").problem)
    }

    @Test
    fun settingsAreValidatedByTypeAndTheFrameCarriesTheCsp() {
        install(manifest("test.alpha") { put("settings", settings) }, mapOf("mod.arm64.o" to ByteArray(8), "settings.html" to "<!doctype html><p>x</p>".toByteArray()))
        // 2.5 is refused for an INT and the uppercase "TRUE" for a BOOL, and an undeclared key is
        // named in the message.
        assertEquals("setting 'speed' must be an integer", assertThrows(IllegalArgumentException::class.java) { manager.updateSettings("test.alpha", mapOf("speed" to 2.5)) }.message)
        assertEquals("setting 'on' must be true or false", assertThrows(IllegalArgumentException::class.java) { manager.updateSettings("test.alpha", mapOf("on" to "TRUE")) }.message)
        assertEquals("undeclared settings: x", assertThrows(IllegalArgumentException::class.java) { manager.updateSettings("test.alpha", mapOf("x" to 1)) }.message)

        // "1e1" is accepted as an integer and stored as "10", and the untouched "on" reads back as
        // its default "true".
        manager.updateSettings("test.alpha", mapOf("speed" to "1e1"))
        assertEquals(mapOf("speed" to "10", "on" to "true"), manager.getModSettings("test.alpha"))

        val frame = manager.loadSettingsPage("test.alpha", SettingsPageState.INITIAL)
        // The returned document starts with the doctype followed at once by a
        // Content-Security-Policy meta tag, and network access stays off.
        assertTrue(frame.document.startsWith("<!doctype html><meta http-equiv=\"Content-Security-Policy\""))
        assertTrue("DorvaZaSettings" in frame.document)
        assertFalse(frame.networkAllowed)
    }

    @Test
    fun enabledModsHandTheirControlsToTheKeyBindingsAndTheTouchLayout() {
        // Declares one action, test_boost, and one battle-scene touch button that triggers it.
        val controls = JSONObject().put("actions", JSONArray().put(JSONObject().put("name", "test_boost").put("label", "Boost")))
            .put("touchButtons", JSONArray().put(JSONObject().put("id", "boost").put("action", "test_boost").put("scene", "battle")
                .put("x", 50).put("y", 50).put("size", 10).put("label", "B")))
        install(manifest("test.alpha") { put("controls", controls) })
        manager.applyModChange("test.alpha", true)
        val actions = KeyBindingCatalog.buildControlEntries(context)
        assertTrue(actions.any { it.action == "test_boost" })
        // The mod's button id comes back prefixed with "mod.test.alpha.".
        assertTrue(TouchLayoutLoader.loadTouchLayout(context, actions).controls.any { it.id.startsWith("mod.test.alpha.boost") })
        manager.applyModChange("test.alpha", false)
        // Disabling the mod drops its action from the key binding entries.
        assertFalse(KeyBindingCatalog.buildControlEntries(context).any { it.action == "test_boost" })
        // the built-in AI mod's voice orders button
        manager.applyModChange("builtin.ai-mod", true)
        // The built-in mod's button follows the same id pattern, mod.builtin.ai-mod.voice_orders,
        // and its single variant is bound to ai.voice_orders.
        val voiceOrders = TouchLayoutLoader.loadTouchLayout(context, KeyBindingCatalog.buildControlEntries(context)).controls
            .single { it.id == "mod.builtin.ai-mod.voice_orders" }
        assertEquals("ai.voice_orders", voiceOrders.variants.single().action)
    }

    @Test
    fun aModsStorageFolderIsMadeOnlyWhenALaunchPlansIt() {
        install(manifest("test.alpha"))
        val storage = File(manager.repository.storageDir, "test.alpha")
        // Previewing, enabling and reporting do not create the mod's folder under storageDir; only
        // installMods does.
        manager.previewEnable("test.alpha")
        manager.applyModChange("test.alpha", true)
        manager.report()
        assertFalse(storage.exists())
        manager.installMods(null, "en", false)
        assertTrue(storage.isDirectory)
    }

    @Test
    fun builtInsAndMasterSwitch() {
        install(manifest("test.alpha"))
        manager.applyModChange("test.alpha", true)
        manager.applyModChange("builtin.ui-adjust", true)
        manager.updateSettings("builtin.ui-adjust", mapOf("aspect-4-3" to true))
        // With its last argument true, installMods lists the external test.alpha as turned off.
        // The enabled built-in ui-adjust stays on and carries its boolean setting as the string
        // "true".
        val plan = manager.installMods(null, "en", true)
        assertEquals(listOf("test.alpha"), plan.turnedOff)
        val uiAdjust = plan.plan.builtIns.single { it.mod.manifest.id == "builtin.ui-adjust" }
        assertTrue(uiAdjust.enabled)
        assertEquals("true", uiAdjust.settings["aspect-4-3"])

        // With nativeModsEnabled cleared in a copy of the state, compileMods returns no external
        // mods even though test.alpha is enabled.
        val off = manager.loadState().copy(nativeModsEnabled = false)
        assertTrue(manager.compileMods(off).externalMods.isEmpty())
    }
}
