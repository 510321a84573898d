package app.ai

import com.telbeno.mbwarband.game.OrderPresets
import java.util.Locale

/**
 * Finds the groups, orders and custom order names in heard text. [groups] maps group keys to the
 * in-game group names and [customNames] custom order slots to their names; both may be said too.
 */
class TextMatcher(terms: VoiceOrderTerms, private val locale: Locale, groups: Map<String, String>, customNames: Map<Int, String>) {

    /** kind 0 names a group, 1 an order, 2 a custom order slot; target is the key or the slot. */
    class Rule(val regex: Regex, val kind: Int, val target: String)

    val patterns: List<Rule> =
        terms.groups.flatMap { (key, phrases) -> (phrases + listOfNotNull(groups[key]?.takeIf(String::isNotBlank))).map { rule(it, 0, key) } } +
            terms.orders.flatMap { (key, phrases) -> phrases.map { rule(it, 1, key) } } +
            customNames.map { (slot, name) -> rule(name, 2, slot.toString()) }

    /** Lower case, with every run of characters other than letters and digits made one space. */
    fun normalizeText(text: String): String = text.lowercase(locale).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    // A phrase only matches whole words, so "mount" is not found in "dismount".
    private fun rule(phrase: String, kind: Int, target: String) =
        Rule(Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(normalizeText(phrase)) + "(?![\\p{L}\\p{N}])"), kind, target)

    companion object {
        /** The phrases for [locale]'s language, or null where none are known (English only). */
        fun load(locale: Locale): VoiceOrderTerms? = if (locale.language != "en") null else VoiceOrderTerms(
            OrderPresets.groupIds.keys.associateWith { listOf(it.replace('_', ' ').replace("group", "group ")) },
            OrderPresets.orderPresets.keys.associateWith { listOf(it.replace('_', ' ')) },
        )
    }
}
