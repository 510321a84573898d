package com.telbeno.mbwarband.game

/**
 * Header info of a saved game.
 */
data class SaveInfo(
    val magicNumber: Int,
    val moduleVersion: Int,
    val gameVersion: Int,
    val saveName: String,
    val playerName: String,
    val playerLevel: Int,
    val dateInHours: Float,
    /** In-game day. */
    val inGameDay: Int,
    val encounteredPartyId: Int,
    val currentSiteId: Int,
    /** The player's gold, when the save exposes it. */
    val playerGold: Int?,
) {
    /**
     * The text is labelled WarbandSaveInfo, not SaveInfo, so searches for the class name will not
     * match it in logs.
     */
    override fun toString(): String =
        "WarbandSaveInfo(magicNumber=$magicNumber, moduleVersion=$moduleVersion, gameVersion=$gameVersion, " +
            "saveName=$saveName, playerName=$playerName, playerLevel=$playerLevel, dateInHours=$dateInHours, " +
            "inGameDay=$inGameDay, encounteredPartyId=$encounteredPartyId, currentSiteId=$currentSiteId)"
}
