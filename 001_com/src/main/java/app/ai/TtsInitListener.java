/*
 * Completes VoiceManager setup once the engine reports its init status. It applies the locale,
 * loads voices, schedules one delayed reload if none were found, attaches the progress listener,
 * and only then marks the manager ready.
 */
package app.ai;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

// Sets up the voice manager once the text-to-speech engine has initialized.
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final VoiceManager owner;

    public TtsInitListener(VoiceManager voiceManager) {
        this.owner = voiceManager;
    }

    @Override
    public final void onInit(int status) {
        // On failure it returns before ready is set, so this call never marks the manager ready.
        if (status != TextToSpeech.SUCCESS) {
            Log.w("AiMod", "text-to-speech unavailable (" + status + ")");
            return;
        }
        VoiceManager voiceManager = this.owner;
        int language = voiceManager.tts.setLanguage(voiceManager.locale);
        // An unsupported locale only logs a warning, and setup continues with the engine's
        // default.
        if (language == TextToSpeech.LANG_NOT_SUPPORTED || language == TextToSpeech.LANG_MISSING_DATA) {
            String languageTag = voiceManager.locale.toLanguageTag();
            Log.w("AiMod", "no text-to-speech voice for " + languageTag + "; using the engine's default");
        }
        voiceManager.refreshVoices();
        if (voiceManager.femaleVoices.isEmpty() && voiceManager.maleVoices.isEmpty() && voiceManager.neutralVoices.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(new SpeechWorker(2, voiceManager), 3000L);
        }
        voiceManager.tts.setOnUtteranceProgressListener(new SpeechProgressListener(voiceManager));
        // Set last, so ready implies the progress listener is attached.
        voiceManager.ready = true;
    }
}
