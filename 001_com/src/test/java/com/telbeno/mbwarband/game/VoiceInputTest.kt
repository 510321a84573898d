/*
 * Tests VoiceInput against Robolectric's speech recognizer shadow. With RECORD_AUDIO granted,
 * start() creates a recognizer and asks it for "en-US" when given "en". It then reports listening
 * true and later false through the first callback, hands the recognized text to the second and
 * clears its recognizer. Without the permission, start() only requests it, with code 1301.
 */
package com.telbeno.mbwarband.game

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val states = mutableListOf<Boolean>()
    private val heard = mutableListOf<String>()
    /**
     * states records each listening flag VoiceInput reports, and heard records each recognized
     * phrase.
     */
    private val input = VoiceInput(activity, "en", { states += it }, { heard += it })

    @Test
    fun listensAndHandsOnTheHeardText() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        input.start()
        // The shadow exposes the recognizer that start() created, so the test can feed it events.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The "en" language passed to the constructor reaches the recognizer intent as "en-US".
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnReadyForSpeech(Bundle())
        // Once ready, the session outlasts the start's 4-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("infantry charge"))
        })
        assertEquals(listOf("infantry charge"), heard)
        // Listening is reported once as true and once as false, and no other change appears.
        assertEquals(listOf(true, false), states)
        // After results arrive, the recognizer reference is cleared.
        assertNull(input.recognizer)
    }

    @Test
    fun withoutThePermissionOnlyAsksForIt() {
        input.start()
        assertNull(input.recognizer)
        // No recognizer is created, and the only effect is a permission request with code 1301.
        assertEquals(1301, shadowOf(activity).lastRequestedPermission.requestCode)
    }
}
