/*
 * Maps a role and gender to a voice slot name and lists the 14 slot names that VoiceSlotHandler
 * validates and reports.
 */
package app.ai

object VoiceSlots {

    /**
     * Player and narrator each have one slot without gender. Other roles join their label with
     * "female" or "male".
     */
    fun slotName(role: PersonRole, female: Boolean) = when (role) {
        PersonRole.PLAYER    -> "player"
        PersonRole.NARRATOR  -> "narrator"
        else                 -> "${role.label}-${if (female) "female" else "male"}"
    }

    val slots: List<String> = buildList {
        add("common-male")
        add("common-female")
        add("player")
        listOf(
            PersonRole.VILLAGER, PersonRole.LORD, PersonRole.BANDIT,
            PersonRole.INNKEEPER, PersonRole.COMPANION
        ).forEach { role ->
            add(slotName(role, false))
            add(slotName(role, true))
        }
        add("narrator")
    }
}
