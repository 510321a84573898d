/*
 * Runs speech recognition on an Android activity in a language tag built from the game language.
 * start asks for microphone permission if it is missing. Otherwise it creates a recognizer, arms a
 * four-second readiness timeout, attaches a VoiceRecognitionListener given this object, and starts
 * listening. stop tears the recognizer down and reports onListening(false).
 */
package com.telbeno.mbwarband.game

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import app.ai.LocaleUtils
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class VoiceInput(
    val activity: Activity,
    gameLanguage: String,
    val onListening: (Boolean) -> Unit,
    val onHeard: (String) -> Unit,
) {
    /**
     * For example, with no country in the game locale and a system locale of the same language
     * with a country, that country is used. Otherwise localeMap is consulted, and without an entry
     * "de" becomes "de-DE".
     */
    val language: String = run {
        val locale = LocaleUtils.toLocale(gameLanguage)
        if (locale.country.isNotEmpty()) {
            locale.toLanguageTag()
        } else {
            // Without a country, prefer the system one, then a known default for the language
            val systemLocale = Locale.getDefault()
            val country = if (systemLocale.language == locale.language && systemLocale.country.isNotEmpty()) {
                systemLocale.country
            } else {
                LocaleUtils.localeMap[locale.language] ?: locale.language.uppercase(Locale.ROOT)
            }
            Locale(locale.language, country).toLanguageTag()
        }
    }
    @JvmField var recognizer: SpeechRecognizer? = null
    val handler = Handler(Looper.getMainLooper())
    @JvmField var listening = false
    @JvmField var active = false
    /**
     * The timeout stops the session only while listening is still false when it fires.
     */
    val timeoutTask = Runnable { if (!listening) stop() }
    val sessionTimer by lazy { Runnable { stop() } }
    /** Whether the device has a speech recognizer at all. */
    val availability = AtomicBoolean(SpeechRecognizer.isRecognitionAvailable(activity))

    fun start() {
        // Without permission, this call only requests it, with request code 1301, and returns
        // without starting.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                1301,
            )
            return
        }

        val recog = SpeechRecognizer.createSpeechRecognizer(activity)
        recognizer = recog
        // Both flags are reset for the new session before the listener can change them.
        active = false
        listening = false

        // Unless the recognizer is ready (listening) after 4 seconds, timeoutTask stops the session.
        handler.postDelayed(timeoutTask, 4000L)

        recog.setRecognitionListener(VoiceRecognitionListener(this, recog))

        // Asks for a single free-form result restricted to the chosen language.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
            putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        recog.startListening(intent)
    }

    /**
     * Clearing recognizer first makes a repeated stop return early, so onListening(false) fires once
     * per session; a failing cancel still lets destroy run.
     */
    fun stop() {
        // Cancelling the pending timeout keeps it from calling stop again after this session has
        // ended.
        handler.removeCallbacks(timeoutTask)
        val recog = recognizer ?: return
        recognizer = null
        runCatching { recog.cancel() }
        recog.destroy()
        onListening(false)
    }
}
