/*
 * Eight person roles, each with a lowercase label, plus shared regular expressions that match
 * identifiers of knights, lords, ladies, pretenders, numbered NPCs, innkeepers, bandits and
 * villagers.
 */
package app.ai;

import kotlin.text.Regex;

public enum PersonRole {
    PLAYER("player", "the main hero"),
    LORD("lord", "a noble of the realm"),
    COMPANION("companion", "a travelling companion of the hero"),
    INNKEEPER("innkeeper", "the keeper of a tavern"),
    BANDIT("bandit", "an outlaw"),
    VILLAGER("villager", "a common villager"),
    COMMON("common", "a common person"),
    NARRATOR("narrator", "the storyteller");

    public static final RoleRegistry helper = new RoleRegistry();
    /**
     * Anchored only at the start, after an optional trp_ prefix, so any text may follow a match.
     */
    public static final Regex knightPattern = new Regex("^(trp_)?(knight_\\d|kingdom_\\d+_(lord|lady|pretender)|.*_lady_\\d|.*pretender)");
    /**
     * Anchored at both ends, so only npc followed by digits matches, optionally after trp_.
     */
    public static final Regex npcPattern = new Regex("^(trp_)?npc\\d+$");
    /**
     * Unanchored, like the two patterns below, so a keyword matches anywhere in the id.
     */
    public static final Regex innkeeperPattern = new Regex("tavern_?keeper|innkeeper|barkeep|barman|ramun");
    public static final Regex banditPattern = new Regex("bandit|looter|pirate|sea_raider|brigand|deserter|outlaw|raider|robber|thief");
    public static final Regex villagerPattern = new Regex("farmer|peasant|village|walker|townsman|townswoman|refugee|serf|beggar");

    public final String label;

    PersonRole(String label, String description) {
        this.label = label;
    }
}
