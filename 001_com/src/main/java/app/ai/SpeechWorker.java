/*
 * One Runnable type covers four jobs chosen by kind. Kind 0 endlessly reads native AI events and
 * passes them as JSON to AiModController. Kind 1 drains ModSaveStore's blocking queue until
 * interrupted. Kind 2 reloads VoiceManager's voices. Any other kind stops an OrderSession's voice
 * input. Kinds 0 and 1 block their thread indefinitely, so they need a thread of their own rather
 * than the main looper.
 */
package app.ai;

import android.util.Log;

import com.telbeno.mbwarband.game.ModSaveStore;
import com.telbeno.mbwarband.game.NativeMods;
import com.telbeno.mbwarband.game.VoiceInput;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

// Background loops and posted tasks, selected by kind.
public final class SpeechWorker implements Runnable {
    public final int kind;
    public final Object target;

    public SpeechWorker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    AiModController aiModController = (AiModController) this.target;
                    // The loop has no exit; a null result means no event arrived, so it simply
                    // polls again.
                    while (true) {
                        byte[] aiNextEvent = NativeMods.instance.aiNextEvent(1000);
                        if (aiNextEvent == null) {
                            continue;
                        }
                        // Events are decoded as UTF-8 JSON, and catching per event keeps one bad
                        // payload or handler failure from ending the loop.
                        try {
                            aiModController.handleEvent(new JSONObject(new String(aiNextEvent, StandardCharsets.UTF_8)));
                        } catch (Throwable error) {
                            Log.w("AiMod", "AI Mod event failed: " + error.getMessage());
                        }
                    }
                }
            case 1:
                {
                    ModSaveStore modSaveStore = (ModSaveStore) this.target;
                    while (true) {
                        Throwable error;
                        try {
                            // take blocks until an item arrives, and interrupting the thread is
                            // the only way out of this loop.
                            Object task = ((LinkedBlockingDeque) modSaveStore.getBacking()).take();
                            try {
                                throw null;
                            } catch (Throwable th) {
                                error = th;
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                        Log.w("AiMod", "AI " + (String) null + " failed: " + error.getMessage());
                    }
                }
            // TtsInitListener posts this kind with a delay when its first voice load finds no
            // voices.
            case 2:
                ((VoiceManager) this.target).refreshVoices();
                return;
            default:
                {
                    OrderSession orderSession = (OrderSession) this.target;
                    VoiceInput engine = orderSession.engine;
                    if (engine != null) {
                        // The engine is stopped before both references are dropped, so it is not
                        // left running with nothing pointing to it.
                        engine.stop();
                    }
                    orderSession.engine = null;
                    orderSession.activity = null;
                    return;
                }
        }
    }
}
