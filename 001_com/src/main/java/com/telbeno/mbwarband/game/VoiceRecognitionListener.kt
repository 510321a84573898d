package com.telbeno.mbwarband.game

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

/** Forwards the recognizer's events to [host], ignoring those of a recognizer the host no longer uses. */
internal class VoiceRecognitionListener(private val host: VoiceInput, private val recognizer: SpeechRecognizer) :
    RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        // Events from a recognizer the host has since replaced are dropped.
        if (host.recognizer != recognizer) return
        host.listening = true
        host.onListening(true)
    }

    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}

    override fun onError(error: Int) {
        if (host.recognizer != recognizer) return
        // Any error from the current recognizer stops input. Only the two codes below go further.
        host.stop()
        // A busy recognizer or a client error schedules one delayed retry unless one is already pending.
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_CLIENT) {
            if (!host.active) {
                host.active = true
                host.handler.postDelayed(ConditionalTask(host, 1), 300)
            }
        }
    }

    override fun onResults(results: Bundle) {
        if (host.recognizer != recognizer) return
        // Only the first hypothesis is passed on. A missing or blank one passes nothing, and stop
        // still runs.
        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            ?.takeIf(String::isNotBlank)?.let(host.onHeard)
        host.stop()
    }

    override fun onPartialResults(partial: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
