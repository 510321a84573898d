package app.ai

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoiceManagerTest {
    @Test
    fun speaksEachSpeakerWithAVoiceOfItsGender() {
        // one gender from the voice's name, the other from the shipped ai/google_voices.txt
        val female = Voice("en-us-x-aaa#female_1-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        val male = Voice("en-us-x-iol-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(female)
        ShadowTextToSpeech.addVoice(male)
        val voices = VoiceManager(RuntimeEnvironment.getApplication(), Locale.US)
        val tts = shadowOf(voices.tts)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        voices.speak("Well met.", VoiceChoice("companion-female", true, 12345), false)
        assertEquals(female, tts.currentVoice)
        assertEquals(TextToSpeech.QUEUE_ADD, tts.queueMode)
        voices.speak("Charge!", VoiceChoice("lord-male", false, 12345), true)
        assertEquals(male, tts.currentVoice)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        assertEquals(listOf("Well met.", "Charge!"), tts.spokenTextList)
    }
}
