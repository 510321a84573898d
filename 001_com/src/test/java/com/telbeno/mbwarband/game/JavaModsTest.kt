/*
 * Runs the bundled and imported Java mods on Robolectric the way the launcher starts them. Mods
 * are switched on through ModManager, ModRuntimeLauncher.launch loads them, and a plain Activity
 * is attached to the Java mod runtime so the mods can add their windows. Tests then find those
 * windows among WindowManagerGlobal's root views, press and draw them, and check what reached the
 * native shadows, the saved settings, the clipboard and the start-failure record. Launcher state
 * and the native shadow live outside the test instance, so setUp and tearDown reset them. Any step
 * that posts work is followed by idling the main looper.
 */
package com.telbeno.mbwarband.game

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import app.bridge.ModManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import stubs.Device
import stubs.ShadowByteHook
import stubs.ShadowDexClassLoader
import stubs.ShadowNativeCompatibility
import stubs.ShadowNativeMods
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The bundled Java mods, loaded by JavaModRuntime as the game's start-up does. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowNativeMods::class, ShadowNativeCompatibility::class, ShadowByteHook::class, ShadowDexClassLoader::class],
    instrumentedPackages = ["com.telbeno.mbwarband.game", "com.bytedance.android.bytehook"],
)
class JavaModsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set by start and later handed to detachActivity; tests that never call start leave it unset.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Clears what the native shadow recorded, such as sentToNative, so messages from an
        // earlier test are not counted here.
        ShadowNativeMods.reset()
        // The launcher keeps its state between tests; resetting it to NOT_INITIALIZED and clearing
        // modStartFailed lets launch go through a full start again.
        ModRuntimeLauncher.state = InitState.NOT_INITIALIZED
        ModRuntimeLauncher.modStartFailed = false
        // Reports arm64-v8a as the only 64-bit ABI, matching the mod.arm64.o objects the mod
        // packages carry.
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        // The imported PostFX Restore package, as an installed mod beside the bundled ones.
        val postfx = File(context.filesDir, "native-mods/packages/postfx-restore").apply { mkdirs() }
        // The path is relative to the test's working directory; the !! fails setup at once if the
        // stub package is absent, and copyTo overwrites files left by an earlier run.
        File("../stubs/mods/postfx-restore").listFiles()!!.forEach { it.copyTo(File(postfx, it.name), true) }
    }

    @After
    fun tearDown() = ShadowNativeMods.reset()

    /**
     * Enables each id, launches with the launcher's failure message as the assertion text, then
     * builds and attaches an activity; called with no ids it launches whatever is already enabled.
     */
    private fun start(vararg ids: String) {
        val manager = ModManager(context)
        ids.forEach { manager.applyModChange(it, true) }
        assertTrue(ModRuntimeLauncher.failureMessage, ModRuntimeLauncher.launch(context, true, false, null))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Mods get an activity only here, after launch; the idle then runs what they posted, so
        // their windows exist before any lookup.
        ModRuntimeLauncher.javaModRuntime!!.attachActivity(activity)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Matches root views by class name string and returns the first match, or null when no such
     * window is showing.
     */
    private fun window(className: String): View? =
        WindowManagerGlobal.getInstance().windowViews.firstOrNull { it.javaClass.name == className }

    /**
     * Any moveTo values are passed on so the press becomes a drag to that point; idling afterwards
     * runs the handlers the touch posted.
     */
    private fun tap(view: View, x: Float, y: Float, vararg moveTo: Float) {
        Device.press(view, x, y, *moveTo)
        idle()
    }

    /**
     * Measures with no constraint, lays the view out at its own size and draws it into a bitmap,
     * so sizes and drawn text are set before they are read.
     */
    private fun drawn(view: View): View = view.apply {
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        layout(0, 0, measuredWidth, measuredHeight)
        draw(Canvas(Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Reads a private float by reflection; a renamed field fails with NoSuchFieldException instead
     * of giving a wrong value.
     */
    private fun field(view: View, name: String): Float =
        view.javaClass.getDeclaredField(name).apply { isAccessible = true }.getFloat(view)

    /** The texts [view] puts on the screen, each at the point where it is drawn. */
    private fun texts(view: View): Map<String, Device.Text> = Device.texts(drawn(view)).associateBy { it.text }

    @Test
    fun colorPanelShowsTalksToItsNativePartAndSavesIntoPostfxRestore() {
        start("builtin.gamma-restore", "dorvaza.postfx-restore", "dorvaza.colorconfig")
        val pill = window("com.dorvaza.colorconfig.ColorPanelView")
        assertNotNull(pill)
        // Drops messages sent during start so the next assertion sees only what the tap sends.
        ShadowNativeMods.sentToNative.clear()

        tap(pill!!, 5f, 5f)
        // single() also asserts that the tap sent exactly one message.
        assertArrayEquals(byteArrayOf(1), ShadowNativeMods.sentToNative.single())

        // The stand-in's reply showed the sliders; drag the brightness track to its right end.
        val panel = drawn(pill)
        val line = field(panel, "lineHeight")
        val padding = field(panel, "padding")
        val track = field(panel, "trackHeight")
        val lightTrack = padding + line + (line + track) + line + track / 2
        // Presses just inside the left padding and drags to the panel's right edge.
        tap(panel, padding + 1, lightTrack, panel.width.toFloat())
        // Read little-endian: byte 0 is 2, byte 1 is 1 (the index checked in colorConfig.values
        // below), and the float at offset 4 is 2, the value at the track's right end.
        val sent = ByteBuffer.wrap(ShadowNativeMods.sentToNative.last()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(2, sent.get(0).toInt())
        assertEquals(1, sent.get(1).toInt())
        assertEquals(2f, sent.getFloat(4))
        assertEquals(2f, ShadowNativeMods.colorConfig.values[1])
        // The value is stored as the string 2 under the light setting of the postfx-restore
        // package.
        assertEquals("2", ModSaveStore(context).loadNativeModState().settingsFor("dorvaza.postfx-restore")["light"])

        // The game activity going away takes the pill window with it.
        ModRuntimeLauncher.javaModRuntime!!.detachActivity(activity)
        idle()
        assertNull(window("com.dorvaza.colorconfig.ColorPanelView"))
    }

    @Test
    fun debugPanelShowsStatisticsSendsItsTogglesAndShowsTheLogButton() {
        start("dorvaza.debugoverlay")
        val view = window("com.dorvaza.debugoverlay.OverlayView")
        assertNotNull(view)
        // Sets the statistics the native side reports; frame() delivers them and the idle lets the
        // panel redraw with them.
        ShadowNativeMods.debugOverlay.apply { ping = 42; fps = 60; frameMin = 15000; frameAvg = 16600; frameMax = 20000; host = "127.0.0.1" }
        ShadowNativeMods.debugOverlay.frame()
        idle()
        // All drawn texts joined, so a failing assertion shows everything the panel drew.
        val text = texts(view!!).keys.joinToString("\n")
        assertTrue(text, text.contains("Ping 42 ms") && text.contains("FPS 60") && text.contains("127.0.0.1"))

        // Expand, then tap Pick and GPU where the panel draws them; the Log button is shown.
        tap(view, 5f, 5f)
        val buttons = texts(view)
        assertTrue("Log" in buttons)
        // getValue throws if a button is not drawn; each tap lands one pixel right of where its
        // label is drawn.
        listOf("Pick", "GPU").map(buttons::getValue).forEach { tap(view, it.x + 1, it.y) }
        assertTrue(ShadowNativeMods.debugOverlay.picking)
        assertTrue(ShadowNativeMods.debugOverlay.timing)

        // Copy while picking asks the native part, whose answer is copied.
        buttons.getValue("Copy").let { tap(view, it.x + 1, it.y) }
        // With picking on, Copy sends the single byte 3 to the native part before anything is
        // copied.
        assertArrayEquals(byteArrayOf(3), ShadowNativeMods.sentToNative.last())
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The pick line comes after a line break, so it is added to the copied text rather than
        // replacing it.
        assertTrue(clip, clip.contains("\npick 0.0 0.0"))
        // Leaving the game stops the native picking and timing too.
        ModRuntimeLauncher.javaModRuntime!!.detachActivity(activity)
        idle()
        assertFalse(ShadowNativeMods.debugOverlay.picking)
        assertFalse(ShadowNativeMods.debugOverlay.timing)
    }

    @Test
    fun theGameShowsBothPanelsWhenBothModsAreOn() {
        // Enables the mods directly, without start, because this test builds GameActivity itself
        // instead of a plain Activity.
        ModManager(context).apply { listOf("dorvaza.postfx-restore", "dorvaza.colorconfig", "dorvaza.debugoverlay").forEach { applyModChange(it, true) } }
        // The game's controls poll the engine every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(GameActivity::class.java).setup()
        // Runs the main looper with the clock moved on 50 ms, so delayed work and frames have run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertNotNull(window("com.dorvaza.colorconfig.ColorPanelView"))
        assertNotNull(window("com.dorvaza.debugoverlay.OverlayView"))
    }

    @Test
    fun showLogOffHidesTheLog() {
        // show-log is saved off before launch; start() then gets no ids because the mod is already
        // enabled.
        ModManager(context).apply { applyModChange("dorvaza.debugoverlay", true); updateSettings("dorvaza.debugoverlay", mapOf("show-log" to false)) }
        start()
        val view = window("com.dorvaza.debugoverlay.OverlayView")!!
        // The tap expands the panel so its buttons are drawn.
        tap(view, 5f, 5f)
        val buttons = texts(view)
        assertTrue("Pick" in buttons)
        assertFalse("Log" in buttons)
    }

    @Test
    fun aClassThatIsNotAJavaModIsRefused() {
        // An imported package whose entry point is the colour panel's view, not its JavaMod.
        val copy = File(context.filesDir, "native-mods/packages/notamod").apply { mkdirs() }
        // Copies the colour panel's jar and native object from the app's assets, relative to the
        // working directory.
        listOf("mod.jar", "mod.arm64.o").forEach { File("src/main/assets/mods/colorconfig/$it").copyTo(File(copy, it), true) }
        // Rewrites the copied manifest so its id is test.notamod and its entry class names the
        // view instead of the mod class.
        File(copy, "manifest.json").writeText(File("src/main/assets/mods/colorconfig/manifest.json").readText()
            .replace("\"dorvaza.colorconfig\"", "\"test.notamod\"").replace("ColorConfigMod", "ColorPanelView"))
        // allowUnrestricted lets this imported package be enabled; the refusal comes later, at
        // launch.
        ModManager(context).applyModChange("test.notamod", true, allowUnrestricted = true)
        // A refused class makes launch return false, set modStartFailed and store the reason in
        // the mod_start_failure preferences.
        assertFalse(ModRuntimeLauncher.launch(context, true, false, null))
        assertTrue(ModRuntimeLauncher.modStartFailed)
        assertEquals("Java part, loading: IllegalArgumentException: com.dorvaza.colorconfig.ColorPanelView does not implement JavaMod",
            context.getSharedPreferences("mod_start_failure", 0).getString("reason", null))
        // The next start, in a new process, leaves the mod off and clears the record.
        ModRuntimeLauncher.state = InitState.NOT_INITIALIZED
        assertTrue(ModRuntimeLauncher.failureMessage, ModRuntimeLauncher.launch(context, true, false, null))
        // On this start the failed mod is switched off and the reason record emptied.
        assertFalse("test.notamod" in ModManager(context).loadState().enabledIds)
        assertTrue(context.getSharedPreferences("mod_start_failure", 0).all.isEmpty())
    }
}
