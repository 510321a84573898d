package app.collect

import app.ai.Gender
import app.ai.VoiceManager

/**
 * Reads voice mapping lines into [target]'s tables (kind 2). A line is
 * "<voice name> <female|male> [slot…]"; blank lines and lines starting with "#" are skipped.
 * For example "en-us-x-iob-local female narrator" makes that voice female and the narrator's.
 */
class VoiceMappingReader(val kind: Int, val target: VoiceManager) : (List<String>) -> Unit {
    override fun invoke(lines: List<String>) {
        for (line in lines) {
            val words = line.trim().split(Regex("\\s+"))
            if (words.size < 2 || words[0].startsWith("#")) continue
            val name = words[0].lowercase()
            target.genderByName[name] = when (words[1].lowercase()) {
                "female" -> Gender.FEMALE
                "male" -> Gender.MALE
                else -> Gender.UNKNOWN
            }
            for (slot in words.drop(2)) target.slotVoiceNames[slot] = name
        }
    }
}
