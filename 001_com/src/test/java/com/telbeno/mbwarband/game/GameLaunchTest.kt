package com.telbeno.mbwarband.game

import android.content.Intent
import android.os.Looper
import app.launch.LaunchGate
import com.telbeno.mbwarband.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowByteHook
import stubs.ShadowDexClassLoader
import stubs.ShadowNativeCompatibility
import stubs.ShadowNativeMods
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowNativeMods::class, ShadowNativeCompatibility::class, ShadowByteHook::class, ShadowDexClassLoader::class],
    instrumentedPackages = ["com.telbeno.mbwarband.game", "com.bytedance.android.bytehook"],
)
class GameLaunchTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ShadowNativeMods.reset()
        // The folder the package manager unpacks the native libraries to on a device.
        context.applicationInfo.nativeLibraryDir = File(context.dataDir, "lib").path
        ModRuntimeLauncher.state = InitState.NOT_INITIALIZED
        GameStorage.loadingStarted = false
        GameStorage.loadingDone = false
    }

    @After
    fun tearDown() = ShadowNativeMods.reset()

    private fun installGame() {
        context.getSharedPreferences("game_manager", 0).edit().putString("storage.kind", "app").commit()
        val folder = GameStorage.resolveGameFolder(context)
        File(folder, "main").mkdirs()
        File(folder, "patch/GLShaders").mkdirs()
        File(folder, "patch/GLShaders/techniques.xml").writeText("<techniques/>")
    }

    @Test
    fun theToolOpensTheGameWithItsExtrasOrComesBackWhenTheGameIsMissing() {
        val request = Intent(context, GameLaunchActivity::class.java)
            .putExtra("com.telbeno.mbwarband.FROM_TOOL", true)
            .putExtra("multiplayer_session_module", "Native").putExtra("multiplayer_session_version", 1174)
        val missing = shadowOf(Robolectric.buildActivity(GameLaunchActivity::class.java, request).create().get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, missing.component!!.className)
        assertFalse(missing.hasExtra("multiplayer_session_module"))

        installGame()
        val started = shadowOf(Robolectric.buildActivity(GameLaunchActivity::class.java, request).create().get()).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("com.telbeno.mbwarband.FROM_TOOL", false))
        assertEquals(1174, started.getIntExtra("multiplayer_session_version", 0))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    }

    @Test
    fun aLaunchIsRefusedWhileTheGameLoads() {
        var launched = 0
        val bridge = GameLauncherBridge(LaunchGate()) { launched++ }
        GameStorage.loadingStarted = true
        bridge.launchGame()
        assertEquals(0, launched)
        GameStorage.loadingDone = true
        bridge.launchGame()
        assertEquals(1, launched)
    }

    @Test
    fun theRuntimeStartsOnTheNativeHostWithTheEncodedPlan() {
        assertTrue(ModRuntimeLauncher.launch(context, true, false, null))
        assertEquals(InitState.READY, ModRuntimeLauncher.state)
        assertEquals(0x4D465031, ByteBuffer.wrap(ShadowNativeMods.plan).int)
        assertEquals(1, ShadowByteHook.mode)
        assertTrue(ShadowNativeMods.modDevice is ModDevice)
        assertTrue(GameStorage.loadingStarted && GameStorage.loadingDone)
    }

    @Test
    fun aFailingStepIsReportedWithItsName() {
        ShadowNativeMods.failing += "prepare"
        ShadowNativeMods.error = "no address space"
        assertFalse(ModRuntimeLauncher.launch(context, true, false, null))
        assertEquals("native mod preparation failed: no address space", ModRuntimeLauncher.failureMessage)
        // FAILED is final for the process.
        ShadowNativeMods.failing.clear()
        assertFalse(ModRuntimeLauncher.launch(context, true, false, null))
    }

    @Test
    fun aPlanOverALimitIsNotHandedToTheHost() {
        context.getSharedPreferences("game_manager", 0).edit().putString("game.language", "x".repeat(5000)).commit()
        assertFalse(ModRuntimeLauncher.launch(context, true, false, null))
        assertTrue(ModRuntimeLauncher.failureMessage!!.startsWith("native mod configuration failed:"))
        assertEquals(null, ShadowNativeMods.plan)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
