/*
 * Robolectric tests of the AI mod inside the game activity, with the native layer replaced by
 * ShadowNativeMods. That shadow records native calls as strings and feeds queued JSON events to
 * the mod. One test drives the event loop through text-to-speech voices. The other toggles speech
 * recognition and checks the order sent to the native side.
 */
package app.ai

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import app.bridge.ModManager
import org.json.JSONObject
import com.telbeno.mbwarband.game.GameActivity
import com.telbeno.mbwarband.game.InitState
import com.telbeno.mbwarband.game.ModRuntimeLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.ShadowByteHook
import stubs.ShadowDexClassLoader
import stubs.ShadowNativeCompatibility
import stubs.ShadowNativeMods
import java.time.Duration
import java.util.Locale

/** The AI mod in the game: the engine's events, spoken lines and voice orders. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowNativeMods::class, ShadowNativeCompatibility::class, ShadowByteHook::class, ShadowDexClassLoader::class],
    instrumentedPackages = ["com.telbeno.mbwarband.game", "com.bytedance.android.bytehook"],
)
class AiModControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The shadow queue, the launcher state and the controller instance are static, so each test
     * resets them. Otherwise a runtime started by an earlier test would not start again, and
     * recorded calls would carry over.
     */
    @Before
    fun reset() {
        ShadowNativeMods.reset()
        ModRuntimeLauncher.state = InitState.NOT_INITIALIZED
        AiModController.instance = null
    }

    /** Starts the game; with the AI mod on, its runtime starts the "AiMod events" loop (once a process). */
    private fun startGame(aiMod: Boolean): GameActivity {
        // The mod is switched on through ModManager before the activity is created, so it is
        // already enabled when the game starts.
        if (aiMod) ModManager(app).applyModChange("builtin.ai-mod", true)
        return Robolectric.buildActivity(GameActivity::class.java).create().get()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Queues an event as bytes, the form in which the native side hands events to the loop.
     */
    private fun event(json: String) = ShadowNativeMods.aiEvents.add(json.toByteArray())

    @Test
    fun theEventLoopSpeaksLinesChoicesAndChatWithAVoicePerSpeaker() {
        // one gender from the voice's name, the other from the shipped ai/google_voices.txt
        val female = Voice("en-us-x-aaa#female_1-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        // This voice name carries no gender, so its male gender can only come from the shipped
        // voice list.
        val male = Voice("en-us-x-iol-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(female)
        ShadowTextToSpeech.addVoice(male)
        startGame(aiMod = true)

        // once the loop has taken the event after "ready", the voices are set up
        event("""{"type":"ready"}""")
        event("""{"type":"end"}""")
        waitFor { ShadowNativeMods.aiEvents.isEmpty() }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine does not report init by itself, so the test calls onInit with SUCCESS
        // on the last instance created.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        event("""{"type":"line","line":3,"held":true,"text":"Well met.","speaker":{"key":"t1","troop":"trp_kingdom_1_lady_2","female":true}}""")
        waitFor { tts.spokenTextList.size == 1 }
        assertEquals(female, tts.currentVoice)
        assertEquals(TextToSpeech.QUEUE_ADD, tts.queueMode)
        assertEquals(listOf("aiShowLine 3  true"), ShadowNativeMods.calls)

        event("""{"type":"choice","text":"Charge!","speaker":{"key":"t2","troop":"trp_swadian_knight","player":true}}""")
        event("""{"type":"message","kind":"chat","sender":"Bob","text":"gg"}""")
        waitFor { tts.spokenTextList.size == 3 }
        // The player's choice and a chat message are spoken too, in the order they arrived.
        assertEquals(listOf("Well met.", "Charge!", "gg"), tts.spokenTextList)
    }

    @Test
    fun voiceOrdersEventTogglesListeningAndRunsTheHeardOrder() {
        // Granting RECORD_AUDIO and registering a recognition service lets a SpeechRecognizer be
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } },
        )
        // the game activity is the one voice orders listen in
        assertEquals(startGame(aiMod = false), AiModController.activityRef!!.get())
        // A controller built directly, so handleEvent can be called without the event loop.
        val controller = AiModController(app, emptyMap(), "en", "Native")
        val main = shadowOf(Looper.getMainLooper())
        fun voiceOrders() {
            controller.handleEvent(JSONObject("""{"type":"voice_orders"}"""))
            main.idle()
        }

        voiceOrders()
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // Each voice_orders event toggles listening: the second one destroys the first recognizer,
        // and the third starts a new one.
        voiceOrders()
        assertTrue(shadowOf(first).isDestroyed)

        voiceOrders()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        main.idle()
        assertEquals("Listening for an order…", ShadowToast.getTextOfLatestToast())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Infantry and archers, charge!"))
        })
        // the order is heard on a worker thread, which then posts to the main thread
        waitFor {
            // Each poll moves the main looper on by 200 ms, so the results the worker posted get
            // to run.
            main.idleFor(Duration.ofMillis(200))
            ShadowNativeMods.calls.size == 2 && ShadowToast.getTextOfLatestToast() != "Listening for an order…"
        }
        // The heard phrase becomes one order string, infantry then archers, followed by a call
        // with null; the toast then shows what was heard.
        assertEquals(listOf("aiRunOrder infantry charge then archers charge", "aiRunOrder null"), ShadowNativeMods.calls)
        assertEquals("Infantry and archers, charge!", ShadowToast.getTextOfLatestToast())
    }
}
