package app.ai

/** Who says a line, as the engine describes a unit; [NARRATOR] stands for no unit. */
data class Speaker(
    val key: String,
    val troop: String,
    val name: String,
    val female: Boolean,
    val hero: Boolean,
    val player: Boolean,
    val faction: String,
    val factionName: String,
) {
    companion object {
        val NARRATOR = Speaker("narrator", "", "", false, false, false, "", "")
    }
}
