/*
 * Robolectric tests that follow a game start from request to running screen. GameLaunchActivity
 * routes to MainActivity or GameActivity, and ModRuntimeLauncher hands its encoded plan, launch
 * parameters and mods to the shadowed native host. GameActivity reports failed steps, and its
 * touch controls react to the scene and condition values set on ShadowNativeMods, which also
 * records every call and plan the app sends. ModRuntimeLauncher.state is process-wide, so each
 * test resets it before launching again. The choreographer is paused, so frames arrive only when
 * idle advances the main looper's clock.
 */
package com.telbeno.mbwarband.game

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import app.bridge.ModManager
import com.telbeno.mbwarband.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import stubs.ShadowByteHook
import stubs.ShadowDexClassLoader
import stubs.ShadowNativeCompatibility
import stubs.ShadowNativeMods
import stubs.ShadowSessionNative
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The listed shadows replace the native libraries, the hook library, dex loading and the session
 * code. The two instrumented packages let those shadows apply to classes in the game package and
 * the bytehook package.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowNativeMods::class, ShadowNativeCompatibility::class, ShadowByteHook::class, ShadowDexClassLoader::class, ShadowSessionNative::class],
    instrumentedPackages = ["com.telbeno.mbwarband.game", "com.bytedance.android.bytehook"],
)
class GameLaunchTest {
    /**
     * The Robolectric application, shared by preferences, storage resolution and the launcher
     * calls in every test.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Clears the plan, params, calls and failure settings left by the previous test;
        // ModRuntimeLauncher.state is reset too, so launch runs its whole sequence again.
        ShadowNativeMods.reset()
        ModRuntimeLauncher.state = InitState.NOT_INITIALIZED
        // The controls poll the engine every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() { ShadowNativeMods.reset(); session = null }

    /**
     * Stores "app" as the storage kind, so resolveGameFolder returns an app-owned folder. It then
     * creates main, patch/GLShaders and techniques.xml, the layout the launch test treats as an
     * installed game.
     */
    private fun installGame() {
        context.getSharedPreferences("game_manager", 0).edit().putString("storage.kind", "app").commit()
        val folder = GameStorage.resolveGameFolder(context)
        File(folder, "main").mkdirs()
        File(folder, "patch/GLShaders").mkdirs()
        File(folder, "patch/GLShaders/techniques.xml").writeText("<techniques/>")
    }

    @Test
    fun theToolOpensTheGameWithItsExtrasOrComesBackWhenTheGameIsMissing() {
        // One request is used twice, first before the game is installed and then after, so only
        // the folder contents differ between the two outcomes.
        val request = Intent(context, GameLaunchActivity::class.java)
            .putExtra("com.telbeno.mbwarband.FROM_TOOL", true)
            .putExtra("multiplayer_session_module", "Native").putExtra("multiplayer_session_version", 1174)
        // With no game folder, the launch activity goes back to MainActivity and leaves out the
        // session extras.
        val missing = shadowOf(Robolectric.buildActivity(GameLaunchActivity::class.java, request).create().get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, missing.component!!.className)
        assertFalse(missing.hasExtra("multiplayer_session_module"))

        installGame()
        val started = shadowOf(Robolectric.buildActivity(GameLaunchActivity::class.java, request).create().get()).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("com.telbeno.mbwarband.FROM_TOOL", false))
        assertEquals(1174, started.getIntExtra("multiplayer_session_version", 0))
        // The game replaces any existing task, so pressing back from the game does not return to
        // the launch activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    }

    /**
     * The first boolean is passed as true in every test; the third is the trusted-only switch (see
     * the mods test); the last is an optional MultiplayerSession.
     */
    @Test
    fun theRuntimeStartsOnTheNativeHostWithTheEncodedPlan() {
        // A game folder picked as a document tree is routed to the native host.
        val picked = File(context.filesDir, "picked").apply { mkdirs() }
        context.getSharedPreferences("game_manager", 0).edit().putString("storage.kind", "custom").putString("storage.custom_path", picked.path)
            .putString("storage.custom_tree", "content://com.android.externalstorage.documents/tree/primary%3Apicked").commit()
        assertTrue(ModRuntimeLauncher.launch(context, true, false, null))
        assertEquals(picked.path, ShadowNativeMods.gameFolderRoots!![0])
        assertEquals(InitState.READY, ModRuntimeLauncher.state)
        // ByteBuffer reads big-endian by default, so the plan's first four bytes must equal this
        // constant.
        assertEquals(0x4D465031, ByteBuffer.wrap(ShadowNativeMods.plan).int)
        assertEquals(1, ShadowByteHook.mode)
        assertTrue(ShadowNativeMods.modDevice is ModDevice)
    }

    @Test
    fun anAllowedModulesOwnModsLoadWithItAndATrustedOnlyStartNamesThemInTheGameLanguage() {
        // Reports arm64-v8a as the only 64-bit ABI, so the mod.arm64.o objects below match the
        // device.
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        installGame()
        val module = File(GameStorage.resolveGameFolder(context), "patch/Modules/Native").apply { mkdirs(); File(this, "module.ini").writeText("") }
        // Builds a manifest whose "de" localization renames the mod to "<id> (de)"; the
        // trusted-only case below expects these names.
        fun manifest(id: String) = JSONObject().put("id", id).put("name", id).put("author", "T").put("summary", "S").put("category", "misc")
            .put("version", "1.0").put("modAbi", 1).put("localizations", JSONObject().put("de", JSONObject().put("name", "$id (de)"))).toString()
        File(module, "mods/boost").mkdirs()
        File(module, "mods/boost/manifest.json").writeText(manifest("test.boost"))
        File(module, "mods/boost/mod.arm64.o").writeBytes(ByteArray(8))
        // The same mod format, packed as a zip whose entries sit under a "zipped/" folder instead
        // of being unpacked on disk.
        ZipOutputStream(File(module, "mods/zipped.zip").outputStream()).use { zip ->
            mapOf("manifest.json" to manifest("test.zipped").toByteArray(), "mod.arm64.o" to ByteArray(8)).forEach { (name, data) ->
                zip.putNextEntry(ZipEntry("zipped/$name")); zip.write(data); zip.closeEntry()
            }
        }
        // The language folder has to exist, otherwise the stored "de" choice would fall back (see
        // aStoredGameLanguageCountsOnlyWhileTheFolderHasIt).
        File(GameStorage.resolveGameFolder(context), "main/languages/de").mkdirs()
        context.getSharedPreferences("game_manager", 0).edit().putString("game.language", "de").commit()
        // Decodes the plan as UTF-8 and keeps the mod ids found in it, preserving the
        // boost-then-zipped order the test expects.
        fun planned() = String(ShadowNativeMods.plan!!, Charsets.UTF_8).let { plan -> listOf("test.boost", "test.zipped").filter { it in plan } }

        assertTrue(ModRuntimeLauncher.launch(context, true, false, null))
        // Mods are not yet allowed for the module, so neither id reaches the plan.
        assertTrue(planned().isEmpty())
        ModRuntimeLauncher.state = InitState.NOT_INITIALIZED
        // The module id is the lowercased folder name: "Native" becomes "native".
        GameManager(context).setModuleModsAllowed("native", true)
        assertTrue(ModRuntimeLauncher.launch(context, true, false, null))
        assertEquals(listOf("test.boost", "test.zipped"), planned())
        // Unreviewed, they stay out of a trusted-only start, which names them.
        ModRuntimeLauncher.state = InitState.NOT_INITIALIZED
        assertTrue(ModRuntimeLauncher.launch(context, true, true, null))
        assertTrue(planned().isEmpty())
        // disabledMods lists both mods by their German manifest names, because game.language is
        // "de".
        assertEquals(listOf("test.boost (de)", "test.zipped (de)"), ModRuntimeLauncher.disabledMods)
    }

    @Test
    fun aFailingStepIsReportedWithItsNameAndEndsTheGameProcess() {
        // The shadow makes the step named "prepare" fail with the given error, which shows up in
        // the toast text below.
        ShadowNativeMods.failing += "prepare"
        ShadowNativeMods.error = "no address space"
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        assertEquals("native mod preparation failed: no address space", ShadowToast.getTextOfLatestToast())
        // FAILED is final for the process, so the finished game ends it and the next launch starts anew.
        game.destroy()
        // The process kill happens after destroy, not inside it, so the test polls every 20 ms for
        // up to 5 seconds.
        val deadline = System.currentTimeMillis() + 5000
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun aPlanOverALimitIsNotHandedToTheHost() {
        // A 5000-character third session field pushes the encoded plan over the host's size limit,
        // so launch returns false before anything reaches the host.
        assertFalse(ModRuntimeLauncher.launch(context, true, false, MultiplayerSession("Native", 0, "x".repeat(5000), false)))
        assertTrue(ModRuntimeLauncher.failureMessage!!.startsWith("native mod configuration failed:"))
        assertEquals(null, ShadowNativeMods.plan)
        // Runs whatever the failed launch posted to the main looper while this test is still
        // active.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theTextureSettingsAndTexturePatchesReachTheLaunchParameters() {
        // TextureSettings here are: format etc2, source CACHE, max size 1024, exception size
        // DOUBLE and a final flag set to true.
        GameManager(context).setTextureSettings(TextureSettings("etc2", TextureSourceKind.CACHE, 1024, ExceptionSize.DOUBLE, true))
        GameManager(context).setLaunchPatch("biggerTextures", true)
        assertTrue(ModRuntimeLauncher.launch(context, true, false, null))
        // Traced: "etc2" goes to format, 1024 to max_size, DOUBLE to "double", and the
        // biggerTextures patch to "patch.bigger_textures" = "true"; the patch left unset reads
        // "false".
        assertEquals(listOf("etc2", "1024", "double", "true", "false"),
            listOf("format", "max_size", "exception_size", "patch.bigger_textures", "patch.uncompressed_fonts").map(ShadowNativeMods.params::get))
    }

    /**
     * With the choreographer paused, advancing the clock by ms is the only way frames, and so
     * control updates, happen.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The game screen after its first frames, when the overlays have the window's token. */
    private fun startGame() = Robolectric.buildActivity(GameActivity::class.java).setup().get().also { idle(50) }

    @Test
    fun theLoadedToolLaunchesTheGameThroughTheLaunchActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.loadTool(null)
        val view = main.webView!!
        // The bridge object the page calls as window.GameLauncher.
        val launcher = shadowOf(view).getJavascriptInterface("GameLauncher") as GameLauncherBridge
        launcher.launchGame()
        idle()
        // nothing starts before the page has loaded
        assertEquals(null, shadowOf(main).nextStartedActivity)
        shadowOf(view).webViewClient.onPageFinished(view, "https://appassets.androidplatform.net/mfsess/index.html")
        // Two launches in a row start only one activity, as the final null check confirms.
        launcher.launchGame()
        launcher.launchGame()
        idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GameLaunchActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("com.telbeno.mbwarband.FROM_TOOL", false))
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun theGameStartsItsRuntimeRecordsItsProcessAndLaysItsControls() {
        val game = startGame()
        assertEquals(InitState.READY, ModRuntimeLauncher.state)
        // The game stores its pid in the crash-report preferences, where it can be compared with a
        // later process.
        assertEquals(android.os.Process.myPid(), context.getSharedPreferences("game_crash_report", 0).getInt("running_pid", 0))
        assertNotNull(game.controls)
    }

    @Test
    fun theControlsFollowTheSceneAndPressTheirActions() {
        val controls = startGame().controls!!
        // A conditions value of -1 sets every bit, so only the scene decides which controls show.
        fun frame(scene: Int) { ShadowNativeMods.scene = scene; ShadowNativeMods.conditions = -1; idle(50) }
        fun button(id: String) = controls.overlays.first { it.control.id == id }
        frame(1)
        assertTrue(button("jump").isActive)
        assertFalse(button("map_menu").isActive)
        frame(2)
        assertFalse(button("jump").isActive)
        assertTrue(button("map_menu").isActive)
        frame(1)
        val jump = button("jump")
        val now = SystemClock.uptimeMillis()
        // Down and up at the button's centre, 50 ms apart, should give a press of 1.0 and then a
        // release of 0.0 on game.jump.
        jump.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, jump.width / 2f, jump.height / 2f, 0))
        jump.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, jump.width / 2f, jump.height / 2f, 0))
        assertTrue(ShadowNativeMods.calls.toString(), ShadowNativeMods.calls.containsAll(listOf("touchAction game.jump 1.0 0.0", "touchAction game.jump 0.0 0.0")))
    }

    @Test
    fun controlsShowByTheirConditionsAndTheDirectionalShieldBlocksWhereTheFingerSwipes() {
        // Turns on the directional shield before the game starts, so the controls are built with
        // it.
        context.getSharedPreferences("game_manager", 0).edit().putBoolean("input.touchControls.directionalShield", true).commit()
        val controls = startGame().controls!!
        fun button(id: String) = controls.overlays.first { it.control.id == id }
        ShadowNativeMods.scene = 1
        // armed, in single-player
        ShadowNativeMods.conditions = 8
        idle(50)
        assertTrue(button("attack").isActive)
        assertFalse(button("chat").isActive)
        // armed, in attack mode with directional blocking
        ShadowNativeMods.conditions = 8 or 0x8000 or 0x10000000
        idle(50)
        val defend = button("defend")
        val now = SystemClock.uptimeMillis()
        defend.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, defend.width / 2f, defend.height / 2f, 0))
        // Moving 20 px left of the touch-down point while holding defend should produce
        // "touch.defend 1.0 2.0".
        defend.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, defend.width / 2f - 20, defend.height / 2f, 0))
        assertTrue(ShadowNativeMods.calls.toString(), ShadowNativeMods.calls.contains("touchAction touch.defend 1.0 2.0"))
    }

    @Test
    fun anOrdersTapReachesTheGameWhereThePadIsDrawn() {
        val game = startGame()
        ShadowNativeMods.scene = 4
        idle(50)
        val pad = game.controls!!.pad
        val now = SystemClock.uptimeMillis()
        // The pad passes the tap on with the same coordinates it received, (200, 282).
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, 282f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200f, 282f, 0))
        assertTrue(ShadowNativeMods.calls.toString(), ShadowNativeMods.calls.contains("touchOrdersTap 200.0 282.0"))
    }

    @Test
    fun uiAdjustLaysTheGameViewOutAtItsAspectWithTheControlsInsideButTheMapOnTheWholeScreen() {
        // Enables the built-in ui-adjust mod with a 4:3 aspect and controls drawn inside the game
        // view.
        ModManager(context).applyModChange("builtin.ui-adjust", true)
        ModManager(context).updateSettings("builtin.ui-adjust", mapOf("aspect-4-3" to true, "controls-inside" to true))
        val game = startGame()
        ShadowNativeMods.scene = 1
        ShadowNativeMods.conditions = -1
        idle(50)
        // The largest 4:3 box, centred on the 320x470 screen, and the battle controls within it.
        val view = Rect(0, 115, 320, 355)
        assertEquals(view, game.touchControlBounds(true))
        val jump = game.controls!!.overlays.first { it.control.id == "jump" }.layoutParams as WindowManager.LayoutParams
        // Checks that the jump overlay's window rectangle lies fully inside the 4:3 box.
        assertTrue(view.contains(Rect(jump.x, jump.y, jump.x + jump.width, jump.y + jump.height)))
        // "Except 3D map" is on by default: the map takes the whole screen, and the box comes back after it.
        ShadowNativeMods.scene = 2
        idle(50)
        assertEquals(Rect(0, 0, 320, 470), game.controls!!.bounds)
        // In the map scene, both the controls' bounds and the game view itself cover the full
        // 320x470 screen.
        assertEquals(320 to 470, game.gameView.width to game.gameView.height)
        ShadowNativeMods.scene = 1
        idle(50)
        assertEquals(view, game.controls!!.bounds)
    }

    @Test
    fun theChatBarSendsCodePointsToAllOrTheTeam() {
        val controls = startGame().controls!!
        // Builds a chat bar on the live controls without going through any in-game chat action.
        val bar = ChatInputView(controls)
        // A click while the input is empty; no touchChat call is expected from it.
        bar.sendButton.performClick()
        bar.input.setText(" hi \uD83D\uDE00 ")
        // The text is trimmed of spaces, and the surrogate pair arrives as one emoji. The child at
        // index 2 sends with the last flag set to true.
        bar.getChildAt(2).performClick()
        assertTrue(ShadowNativeMods.calls.toString(), ShadowNativeMods.calls.contains("touchChat hi \uD83D\uDE00 true"))
    }

    @Test
    fun aMultiplayerRestartRelaunchesTheGameOnTheSessionsModule() {
        installGame()
        val modules = File(GameStorage.resolveGameFolder(context), "patch/Modules")
        listOf("Native", "Sands").forEach { File(modules, "$it/module.ini").apply { parentFile!!.mkdirs() }.writeText("") }
        // The tool's own GameManager, which has read the modules already.
        val tool = GameManager(context).also { assertEquals("Native", it.getSelectedModuleDir()!!.name) }
        // Arguments: the session module "Sands", version 1174, a join address, and a final false
        // flag.
        ModDevice(context).restartIntoMultiplayer("Sands", 1174, "127.0.0.1:7240", false)
        idle()
        // The restart activity is started from the application context, not from an activity.
        val restart = shadowOf(context).nextStartedActivity
        assertEquals(MultiplayerRestartActivity::class.java.name, restart.component!!.className)
        val activity = Robolectric.buildActivity(MultiplayerRestartActivity::class.java, restart).setup().get()
        assertEquals(activity.getString(com.telbeno.mbwarband.m1p.R.string.multiplayer_session_restart),
            (activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString())
        idle()
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(GameLaunchActivity::class.java.name, launch.component!!.className)
        assertEquals("127.0.0.1:7240", launch.getStringExtra("multiplayer_session_join"))
        // The relaunch has switched the stored module selection to Sands.
        assertEquals("Sands", GameManager(context).getSelectedModuleDir()!!.name)
        // The tool's earlier GameManager also reports sands as active, so it does not keep the
        // module list it read before.
        assertEquals("sands", tool.currentState().modules.single { it.active }.id)
    }
}
