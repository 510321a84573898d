/*
 * Done, error and stop each lower VoiceManager's pending count once, so an utterance that fails or
 * is interrupted counts as finished, the same as one that completes.
 */
package app.ai;

import android.speech.tts.UtteranceProgressListener;

// Tells the voice manager when an utterance has ended.
public final class SpeechProgressListener extends UtteranceProgressListener {
    public final VoiceManager owner;

    public SpeechProgressListener(VoiceManager voiceManager) {
        super();
        this.owner = voiceManager;
    }

    @Override
    public final void onDone(String utteranceId) {
        this.owner.decrementPending();
    }

    @Override
    public final void onError(String utteranceId) {
        this.owner.decrementPending();
    }

    /**
     * Starting changes nothing, because only the end of an utterance affects the count.
     */
    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onStop(String utteranceId, boolean interrupted) {
        this.owner.decrementPending();
    }
}
