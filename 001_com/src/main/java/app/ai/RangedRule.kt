package app.ai

/** A rule of [TextMatcher] and where it matched in the heard text. */
data class RangedRule(@JvmField val rule: TextMatcher.Rule, @JvmField val range: IntRange)
