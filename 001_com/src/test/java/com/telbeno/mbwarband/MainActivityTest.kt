/*
 * Drives MainActivity under Robolectric, with session native calls shadowed by
 * ShadowSessionNative. start builds the activity through setup, tool also loads the tool WebView
 * with no saved state, and request gives the WebView client a main-frame GET for any URL. Tests
 * cover bridge registration, lifecycle, the origin and link policy, the crash and error screens,
 * back handling, input forwarding and the logcat helpers. Logcat text is written to the file named
 * by LOGCAT_FILE, which clean deletes after each test so no test sees another's lines.
 */
package com.telbeno.mbwarband

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import app.diagnostics.BackInvokedHandler
import app.diagnostics.WebBridge
import app.session.bridge.ServedSetVerifier
import com.telbeno.mbwarband.game.GameManagerBridge
import com.telbeno.mbwarband.game.ProtoMessage
import com.telbeno.mbwarband.game.recordPreviousExit
import com.telbeno.mbwarband.m1p.R
import input.InputMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager
import stubs.Device
import stubs.ShadowSessionNative
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSessionNative::class])
class MainActivityTest {
    /**
     * LOGCAT_FILE must be set in the environment, because File rejects a null path and the class
     * then cannot be constructed.
     */
    private val logFile = File(System.getenv("LOGCAT_FILE"))

    @After
    fun clean() {
        logFile.delete()
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tool(): Pair<MainActivity, WebView> = start().let { it.loadTool(null); it to it.webView!! }

    private fun lastScript(view: WebView) = shadowOf(view).lastEvaluatedJavascript

    /**
     * Only the URL varies; the rest describes a user-initiated top-level GET with no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startShowsLoadingAndRegistersTheSixBridgesButTheUnverifiedSetDoesNotLoad() {
        val activity = start()
        ShadowSessionNative.signPackage(activity)
        assertNotNull(activity.root.findViewById<View>(R.id.tool_loading))
        activity.loadTool(null)
        val view = activity.webView!!
        // Six named bridges are registered and MbImages is not. Because the served set is not
        // verified, no URL is loaded, file access stays off and the loading view remains.
        for (name in listOf("GameLauncher", "GameManager", "SavedataManager", "NativeMods", "Library", "AiMod")) {
            assertNotNull(name, shadowOf(view).getJavascriptInterface(name))
        }
        assertNull(shadowOf(view).getJavascriptInterface("MbImages"))
        assertNull(shadowOf(view).lastLoadedUrl)
        assertFalse(view.settings.allowFileAccess)
        assertFalse(ServedSetVerifier.isVerified())
        // Signed as on a device, the check reaches the native component, which makes no record.
        assertEquals("no session validity record", ServedSetVerifier.failureDetail)
        assertNotNull(activity.root.findViewById<View>(R.id.tool_loading))
    }

    @Test
    fun resumeRefreshesThePageAndDestroyStopsTheBridgesWork() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.loadTool(null)
        val view = activity.webView!!
        val mods = activity.nativeMods!!
        controller.pause().resume()
        // The refresh call is guarded with "&&", so a page without the function does not throw.
        assertEquals("window.${MainActivity.REFRESH_SAVEDATA}&&window.${MainActivity.REFRESH_SAVEDATA}()", lastScript(view))
        controller.pause().stop().destroy()
        // Destroy shuts down the native mods bridge's executor and clears the activity's webView
        // reference.
        assertTrue(mods.executor.isShutdown)
        assertNull(activity.webView)
    }

    @Test
    fun restoreSkipsTheLoad() {
        val activity = start()
        // Saved WebView state under STATE_TOOL_WEBVIEW takes the restore path, which allows file
        // access but blocks network loads.
        val saved = Bundle().apply { putStringArrayList("ShadowWebView.History", arrayListOf("https://appassets.androidplatform.net/mfsess/index.html")) }
        activity.loadTool(Bundle().apply { putBundle(MainActivity.STATE_TOOL_WEBVIEW, saved) })
        val view = activity.webView!!
        assertTrue(view.settings.allowFileAccess)
        assertTrue(view.settings.blockNetworkLoads)
    }

    @Test
    fun servedOriginOnlyAndLinkPolicy() {
        val (activity, view) = tool()
        val client = shadowOf(view).webViewClient
        // Requests to other origins get 403, and a file missing from the served origin gets 404.
        assertEquals(403, client.shouldInterceptRequest(view, request("https://example.org/x.js"))!!.statusCode)
        val missing = client.shouldInterceptRequest(view, request("https://appassets.androidplatform.net/mfsess/index.html"))!!
        assertEquals(404, missing.statusCode)
        // A link within the served origin stays in the WebView, while an https link elsewhere is
        // handed out as a browsable ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://appassets.androidplatform.net/mfsess/page.html")))
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://t.me/channel")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        // another scheme is swallowed: handled, and nothing starts
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://evil#Intent;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pendingCrashReportShowsTheCrashScreen() {
        // The crash buffer holds a fatal line from pid 123 and one from pid 99, and the main
        // buffer holds a line from pid 123. With the confirmed report naming pid 123, the details
        // keep only that process's lines.
        logFile.writeText(
            "--------- beginning of crash\n" +
                "01-01 10:00:00.000   123   123 F libc    : Fatal signal 11 (SIGSEGV)\n" +
                "01-01 10:00:00.001    99    99 F libc    : Fatal signal in another process\n" +
                "--------- beginning of main\n" +
                "01-01 10:00:00.002   123   140 I game    : the game's own line\n"
        )
        org.robolectric.RuntimeEnvironment.getApplication()
            .getSharedPreferences("game_crash_report", 0).edit()
            .putString("report", "Game process 123 ended unexpectedly\n").putInt("report_pid", 123)
            .putBoolean("report_confirmed", true).commit()
        val activity = start()
        Device.crashScreenLoaded()
        val root = activity.root
        assertEquals(activity.getString(R.string.game_crashed), root.findViewById<TextView>(R.id.tool_error_message)!!.text.toString())
        assertEquals(activity.getString(R.string.continue_to_tool), root.findViewById<Button>(R.id.retry_tool)!!.text.toString())
        val details = root.findViewById<TextView>(R.id.tool_error_details)!!.text.toString()
        assertTrue(details, details.contains("the game's own line") && details.contains("Fatal signal 11"))
        assertFalse(details, details.contains("another process"))
        // The related logs toggle shows them, starting with the buffer name "main:". Copy then
        // puts the report and its related logs on the clipboard.
        root.findViewById<Button>(R.id.tool_error_related_toggle)!!.performClick()
        Device.crashScreenLoaded()
        val logs = root.findViewById<TextView>(R.id.tool_error_related_logs)!!
        assertEquals(View.VISIBLE, logs.visibility)
        assertTrue(logs.text.toString(), logs.text.startsWith("main:"))
        root.findViewById<Button>(R.id.tool_error_copy)!!.performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("Game process 123") && clip.contains("Related logs:"))
        // continue to the tool
        root.findViewById<Button>(R.id.retry_tool)!!.performClick()
        assertNotNull(activity.webView)
    }

    @Test
    fun theGameProcessExitRecordGivesTheReportUnlessTheGameExitedCleanly() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Marks pid as running and registers an exit of that pid with the given reason, status and
        // tombstone.
        fun ended(pid: Int, reason: Int, status: Int, tombstone: ByteArray = ByteArray(0)) {
            app.getSharedPreferences("game_crash_report", 0).edit().putInt("running_pid", pid).commit()
            shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(pid).setReason(reason).setStatus(status)
                    .setTraceInputStream(tombstone.inputStream()).build()
            )
        }
        ended(4001, ApplicationExitInfo.REASON_EXIT_SELF, 0)
        // A self exit with status 0 produces no report.
        assertFalse(recordPreviousExit(app))
        // The native crash's tombstone (protocol buffers): signal 11 in thread 7 "main", whose register x0 holds 0x2a.
        fun varint(value: Int) = if (value < 0x80) byteArrayOf(value.toByte()) else byteArrayOf((value or 0x80).toByte(), (value shr 7).toByte())
        // number writes wire type 0, so number(6, 7) is 0x30 0x07; bytes writes wire type 2
        // followed by a length prefix.
        fun number(field: Int, value: Int) = varint(field shl 3) + varint(value)
        fun bytes(field: Int, value: ByteArray) = varint(field shl 3 or 2) + varint(value.size) + value
        val thread = number(1, 7) + bytes(2, "main".toByteArray()) + bytes(3, bytes(1, "x0".toByteArray()) + number(2, 0x2a))
        ended(4002, ApplicationExitInfo.REASON_CRASH_NATIVE, 11, number(6, 7) + bytes(10, number(1, 11)) + bytes(16, number(1, 7) + bytes(2, thread)))
        val activity = start()
        Device.crashScreenLoaded()
        val details = activity.root.findViewById<TextView>(R.id.tool_error_details)!!.text.toString()
        // The report for pid 4002 names the native crash with status 11 and lists the thread with
        // its register value as eight hex digits.
        assertTrue(details, details.startsWith("Game process 4002 ended unexpectedly") && details.contains("reason=native crash\nstatus=11"))
        assertTrue(details, details.contains("thread main (7)\n 0000002a\n"))
        // Fixed-size fields are little-endian.
        assertEquals(0x2aL, ProtoMessage(byteArrayOf(0x0d, 0x2a, 0, 0, 0)).getLong(1))
    }

    @Test
    fun errorPageRetriesTheTool() {
        val activity = start()
        // The error page shows the given text as details, and retry reloads the tool.
        activity.showErrorPage("the page failed")
        val details = activity.root.findViewById<TextView>(R.id.tool_error_details)!!
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals("the page failed", details.text.toString())
        activity.root.findViewById<Button>(R.id.retry_tool)!!.performClick()
        assertNotNull(activity.webView)
    }

    @Test
    fun backGoesBackInThePageUnlessAMouseBackWasSent() {
        val (activity, view) = tool()
        shadowOf(view).setCanGoBack(true)
        // A pending mouse back makes the first back invocation only clear it. The next invocation
        // and onBackPressed each go back, two in all.
        activity.inputState.backPending = true
        BackInvokedHandler(activity).onBackInvoked()
        assertEquals(0, shadowOf(view).goBackInvocations)
        BackInvokedHandler(activity).onBackInvoked()
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(2, shadowOf(view).goBackInvocations)
    }

    @Test
    fun capturedKeysAndStickCrossingsReachThePage() {
        val (activity, view) = tool()
        // Outside keyboard mode the key reaches no script.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertNull(lastScript(view))
        activity.inputState.mode = InputMode.KEYBOARD
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        // KEYCODE_A is 29, and the JSON quotes appear escaped inside the evaluated script.
        assertTrue(lastScript(view), lastScript(view).contains("{\\\"code\\\":29,\\\"pressed\\\":true}"))
        activity.inputState.mode = InputMode.GAMEPAD
        // Builds a one-pointer joystick move with only the hat X axis set.
        fun stick(x: Float) = MotionEvent.obtain(
            0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()),
            arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_HAT_X, x) }),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0
        )
        // Hat X at 1 is sent as code 22, the right D-pad key, pressed; returning to 0 sends it as
        // released.
        activity.dispatchGenericMotionEvent(stick(1f))
        assertTrue(lastScript(view), lastScript(view).contains("{\\\"code\\\":22,\\\"pressed\\\":true}"))
        activity.dispatchGenericMotionEvent(stick(0f))
        assertTrue(lastScript(view), lastScript(view).contains("{\\\"code\\\":22,\\\"pressed\\\":false}"))
    }

    @Test
    fun pidOfSkipsHeaderLinesAndReadLogcatCutsItsText() {
        // Header lines yield null; otherwise the pid is the third column, here 123.
        assertNull(MainActivity.pidOf("--------- beginning of main"))
        assertEquals("123", MainActivity.pidOf("01-01 10:00:00.000   123   140 I game    : x"))
        // 300 lines of about 112 characters each make roughly 33 000 in all, so both caps apply:
        // 16 000 without a filter and 8 000 with one.
        logFile.writeText((1..300).joinToString("\n", postfix = "\n") { "01-01 10:00:00.000   123   140 I game    : line $it " + "x".repeat(60) })
        assertEquals(16000, MainActivity.readLogcat("main", null, emptySet())!!.length)
        assertEquals(8000, MainActivity.readLogcat("main", { true }, emptySet())!!.length)
    }

    @Test
    fun libraryEventsReachTheirPageFunction() {
        val (activity, view) = tool()
        // An event from the library bridge is evaluated as a call on window.__DORVAZA_LIBRARY__.
        WebBridge(activity, 4).invoke("{}")
        assertTrue(lastScript(view).startsWith("window.__DORVAZA_LIBRARY__"))
    }
}
