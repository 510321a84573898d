/*
 * Routes JSON events by their "type" field to speech and voice-order actions. A "ready" event
 * creates the VoiceManager when the "tts" setting allows it. Until then speaker stays null, so
 * "choice" and "message" events return early and "line" events speak nothing. Spoken events turn
 * their speaker JSON into a Speaker and pass it through resolveSpeaker, which picks a voice slot
 * and a repeatable hash value. Voice-order events hand work to the OrderSession's main-thread
 * handler, using the Activity held in the companion's weak reference.
 */
package app.ai

import android.app.Activity
import android.content.Context
import android.util.Log
import app.collect.modelRefFor
import app.collect.modelFileFor
import app.collect.parseUnitInfo
import app.diagnostics.BackgroundTask
import com.telbeno.mbwarband.game.NativeMods
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Locale

class AiModController(
    private val context:  Context,
    private val settings: Map<String, String>,
    langTag: String,
    private val dataDir:  String
) {
    companion object {
        @Volatile var instance: AiModController? = null
        @Volatile var activityRef: WeakReference<Activity>? = null
    }

    private val locale       = LocaleUtils.toLocale(langTag)
    private var speaker: VoiceManager? = null
    private val orders = OrderSession(context, langTag)

    /**
     * Read once at construction. Later "ready" and "line" events reuse this value instead of
     * reading the setting again.
     */
    private val ttsEnabled = flag("tts", true)

    fun handleEvent(event: JSONObject) {
        when (event.optString("type")) {
            "ready" -> {
                if (ttsEnabled) {
                    val config = modelRefFor(settings, "tts")
                    modelFileFor(context, config)

                    if (flag("ai-tts", false)) {
                        Log.w("AiMod", "AI voice model missing; using the phone's voices")
                    }
                    speaker = VoiceManager(context, locale)
                }
                if (flag("llm", false)) {
                    val llm = modelRefFor(settings, "llm")
                    modelFileFor(context, llm)
                    Log.w("AiMod", "dialog model missing; lines stay the game's own")
                }
            }

            "line" -> {
                val idx = event.optInt("line")
                val text = event.optString("text")
                val who = resolveSpeaker(parseUnitInfo(event.optJSONObject("speaker")))

                val speak = ttsEnabled && flag("read-dialogs", true)
                // For a held line, the native side is told to show the line, with an empty byte
                // array and true, before any speech is started.
                if (event.optBoolean("held")) {
                    NativeMods.instance.aiShowLine(idx, ByteArray(0), true)
                }
                if (speak) speaker?.speak(text, who, false)

                if (ttsEnabled && flag("read-options", true)) {
                    val opts = event.optJSONArray("options")
                        ?.let { options -> (0 until options.length()).map { options.optString(it) }.filter { !it.isBlank() } }
                        ?: emptyList()
                    if (opts.isNotEmpty() && speaker != null) {
                        resolveSpeaker(parseUnitInfo(event.optJSONObject("player")))
                    }
                }
            }

            "choice" -> {
                val s = speaker ?: return
                val text = event.optString("text")
                val who = resolveSpeaker(parseUnitInfo(event.optJSONObject("speaker")))
                s.speak(text, who, true)
            }

            "message" -> {
                val s = speaker ?: return
                // Chat and narration are skipped outright while pendingCount is 2 or more, rather
                // than added to the backlog.
                if (s.pendingCount.get() >= 2) return
                val who = if (event.optString("kind") == "chat") {
                    val sender = event.optString("sender")
                    // A chat sender gets a key prefixed "chat:", which makes resolveSpeaker take
                    // its gender from the hash. The same sender name therefore keeps the same
                    // voice gender for a given dataDir.
                    Speaker("chat:$sender", "",
                        sender, false, false, false, "", "")
                }
                else Speaker.NARRATOR
                s.speak(event.optString("text"), resolveSpeaker(who), false)
            }

            "voice_orders" -> {
                // If the Activity is gone or was never set, the request is ignored.
                val act = activityRef?.get() ?: return
                orders.handler.post(BackgroundTask(orders, act, 1))
            }

            "end" -> {
                speaker?.let { resolveSpeaker(Speaker.NARRATOR) }
            }
        }
    }

    /**
     * Only the exact string "true" enables a flag. Any other stored value, such as "TRUE" or "1",
     * disables it, and the default applies only when the key is absent.
     */
    private fun flag(key: String, default: Boolean) =
        settings[key]?.let { it == "true" } ?: default

    /**
     * The hash over dataDir plus the key is deterministic, so one speaker always gets the same
     * roll within the same data directory, while the role decides the slot name.
     */
    private fun resolveSpeaker(s: Speaker): VoiceChoice {
        // FNV-1a hash of the data dir and the speaker key
        var roll = -2128831035
        for (byte in "$dataDir/${s.key}".toByteArray(Charsets.UTF_8)) {
            roll = (roll xor (byte.toInt() and 0xff)) * 16777619
        }
        // Zero is mapped to 1, so the returned roll is never 0.
        if (roll == 0) roll = 1
        // Chat senders take their gender from the hash's lowest bit, so an odd roll means female.
        // All other speakers use their own female flag.
        val female = if (s.key.startsWith("chat:")) (roll and 1) == 1 else s.female

        // Checks run top to bottom and the first match wins. A narrator key beats the player flag,
        // and a troop matching both the innkeeper and bandit patterns counts as an innkeeper.
        val role   = when {
            s.key     == "narrator"           -> PersonRole.NARRATOR
            s.player                          -> PersonRole.PLAYER
            else -> {
                // Lowercasing with Locale.ROOT makes the patterns match the same way whatever the
                // device language.
                val troop = s.troop.lowercase(Locale.ROOT)
                when {
                    PersonRole.innkeeperPattern.containsMatchIn(troop) -> PersonRole.INNKEEPER
                    s.faction.endsWith("outlaws") ||
                            PersonRole.banditPattern.containsMatchIn(troop)    -> PersonRole.BANDIT
                    PersonRole.knightPattern.containsMatchIn(troop)      -> PersonRole.LORD
                    // Unlike the other patterns, npcPattern must match the whole troop id, and
                    // only hero speakers can become companions.
                    s.hero && PersonRole.npcPattern.matches(troop) -> PersonRole.COMPANION
                    PersonRole.villagerPattern.containsMatchIn(troop)  -> PersonRole.VILLAGER
                    else                                -> PersonRole.COMMON
                }
            }
        }
        return VoiceChoice(VoiceSlots.slotName(role, female), female, roll)
    }
}
