package app.ai

/** The voice slot, gender and per-speaker seed that VoiceManager.speak picks a voice with. */
data class VoiceChoice(val slot: String, val female: Boolean, val seed: Int)
