/*
 * Speaks text with the platform TextToSpeech engine, picking a voice for the manager's language by
 * slot and gender. The constructor loads voice-to-gender mappings from a bundled asset and from an
 * optional phone_voices.txt, then creates the engine with TtsInitListener. refreshVoices groups
 * the installed voices by gender and resolves the named slot voices. speak reads those lists, and
 * it returns at once until ready is set. pendingCount tracks the utterances queued but not yet
 * finished.
 */
package app.ai

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import app.collect.VoiceMappingReader
import app.collect.appDataDir
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class VoiceManager(context: Context, @JvmField val locale: Locale) {
    @JvmField
    @Volatile
    var ready = false

    /**
     * Consulted before any name or feature heuristic; keys are lowercase voice names, in full or
     * without suffixes.
     */
    val genderByName = HashMap<String, Gender>()

    @JvmField
    @Volatile
    var femaleVoices = emptyList<Voice>()

    @JvmField
    @Volatile
    var maleVoices = emptyList<Voice>()

    @JvmField
    @Volatile
    var neutralVoices = emptyList<Voice>()

    val pendingCount = AtomicInteger()
    /**
     * Values are compared with lowercased voice names, so they must be lowercase to match.
     */
    val slotVoiceNames = HashMap<String, String>()
    var slotVoices: Map<String, Voice> = emptyMap()
    @JvmField
    val tts: TextToSpeech
    val utteranceCounter = AtomicInteger()

    init {
        run {
            val registerMapping = VoiceMappingReader(2, this)

            // Each mapping source is optional; a failure to read it is swallowed and leaves the
            // heuristics in charge.
            runCatching {
                context.assets.open("ai/google_voices.txt").bufferedReader().use { r ->
                    val lines = ArrayList<String>()
                    r.forEachLine { lines.add(it) }
                    registerMapping(lines)
                }
            }

            runCatching {
                File(appDataDir(context), "phone_voices.txt")
                    .takeIf(File::isFile)
                    ?.let { file ->
                        val lines = ArrayList<String>()
                        file.forEachLine(Charsets.UTF_8) { lines.add(it) }
                        registerMapping(lines)
                    }
            }
        }

        femaleVoices = emptyList()
        maleVoices = emptyList()
        neutralVoices = emptyList()
        slotVoices = emptyMap()
        tts = TextToSpeech(context.applicationContext, TtsInitListener(this))
    }

    fun decrementPending() {
        pendingCount.updateAndGet(ClampDecrement())
    }

    fun refreshVoices() {
        // Installed voices for this language
        val matchingVoices = runCatching { tts.voices ?: emptySet() }.getOrDefault(emptySet()).filter {
            // Languages are compared through baseLanguage, so a voice tagged iw still matches a he
            // locale.
            baseLanguage(it.locale) == baseLanguage(locale) && "notInstalled" !in it.features
        }
        // Prefer offline voices when any are available
        val sortedVoices = matchingVoices.filterNot(Voice::isNetworkConnectionRequired).ifEmpty { matchingVoices }.sortedWith(SlotComparator(0))
        val byGender = sortedVoices.groupBy { voice ->
            val fullName = voice.name.lowercase()
            val name = fullName.substringBefore('#').removeSuffix("-local").removeSuffix("-network")
            val featureText = voice.features.orEmpty().joinToString(" ").lowercase()
            genderByName[fullName] ?: genderByName[name] ?: when {
                "#female" in fullName || "female" in featureText -> Gender.FEMALE
                "#male" in fullName -> Gender.MALE
                // The character before "male" must not be 'e', so a "female" feature does not
                // count as male.
                Regex("(^|[^e])male").containsMatchIn(featureText) -> Gender.MALE
                else -> voiceNameGroupRegex.find(fullName, 0)?.let {
                    if (it.groupValues[1] == "f") Gender.FEMALE else Gender.MALE
                } ?: Gender.UNKNOWN
            }
        }
        femaleVoices = byGender[Gender.FEMALE].orEmpty()
        maleVoices = byGender[Gender.MALE].orEmpty()
        neutralVoices = byGender[Gender.UNKNOWN].orEmpty()
        slotVoices = slotVoiceNames.mapNotNull { (key, voiceName) ->
            matchingVoices.firstOrNull { voice -> voice.name.lowercase() == voiceName }?.let { key to it }
        }.toMap()
    }

    fun speak(text: String, voiceChoice: VoiceChoice, interrupt: Boolean) {
        if (!ready || text.isBlank()) return
        val preferred = if (voiceChoice.female) femaleVoices else maleVoices
        val candidates = preferred.ifEmpty { neutralVoices }.ifEmpty { femaleVoices + maleVoices }

        // Slots other than the shared ones fall back to the shared voice of their gender
        val commonSlot = if (voiceChoice.slot.startsWith("common-")) null else "common-" + (if (voiceChoice.female) "female" else "male")
        // Math.floorMod keeps the index non-negative for negative seeds. Clamping the size to 1
        // avoids dividing by zero, and getOrNull then returns null when there are no candidates,
        // so the engine keeps its current voice.
        val voiceToUse = slotVoices[voiceChoice.slot]
            ?: commonSlot?.let { slotVoices[it] }
            ?: candidates.getOrNull(Math.floorMod(voiceChoice.seed, candidates.size.coerceAtLeast(1)))

        // Drop voices the engine refuses so they are not picked again
        if (voiceToUse != null && tts.setVoice(voiceToUse) != TextToSpeech.SUCCESS) {
            femaleVoices = femaleVoices - voiceToUse
            maleVoices = maleVoices - voiceToUse
            neutralVoices = neutralVoices - voiceToUse
        }

        // Small per-speaker variation of pitch and rate derived from the seed
        tts.setPitch(1.0f + ((voiceChoice.seed ushr 8) % 21 - 10) / 100f)
        tts.setSpeechRate(1.0f + ((voiceChoice.seed ushr 16) % 11 - 5) / 100f)

        val queueMode = if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        // A flush discards the queued utterances, so the count restarts from zero before this one
        // is counted.
        if (interrupt) pendingCount.set(0)

        pendingCount.incrementAndGet()
        // Each utterance gets a distinct increasing id, "ai-1", "ai-2" and so on. A rejected speak
        // call takes its count back at once.
        if (tts.speak(text, queueMode, Bundle(), "ai-${utteranceCounter.incrementAndGet()}") != TextToSpeech.SUCCESS) decrementPending()
    }

    companion object {
        /**
         * Maps legacy and variant codes to one base code, so that engine voices and app locales
         * compare equal.
         */
        fun baseLanguage(locale: Locale) = when (locale.language) {
            "iw" -> "he"; "in" -> "id"; "yue", "cmn" -> "zh"; else -> locale.language
        }

        val voiceNameGroupRegex = Regex("smt([fm])\\d+")
    }
}
