package com.telbeno.mbwarband.game

import java.util.LinkedHashSet
import kotlin.math.max
import kotlin.math.min

/**
 * Patterns and checks applied to single translated lines.
 */
object TranslationChecks {
    /** Known @-tags: `@#` with a sign, and `@P` with a letter, `@R`, `@L`, `@I`, `@Cl` opening a bracket. */
    val tagPattern = Regex("@(?:#[+-]|P[a-z]\\[|R[+-]?\\[|L[+-]?\\[|I\\[|Cl\\[)")

    val skippedFiles = setOf("game_menus.csv", "skins.csv")

    val punctuation = "?.-_…*!"

    /** Russian case letters allowed in @P[] tags. */
    val russianCases = "irdvtp"

    val multiplierLetters = setOf("x", "X")

    /** Scripts written with spaces between words. */
    val latinScripts = setOf(
        Character.UnicodeScript.LATIN,
        Character.UnicodeScript.CYRILLIC,
        Character.UnicodeScript.GREEK
    )

    /** Scripts whose text is written without word spaces ([latinScripts] write them). */
    val cjkScripts = setOf(
        Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA,
        Character.UnicodeScript.THAI, Character.UnicodeScript.LAO, Character.UnicodeScript.KHMER,
        Character.UnicodeScript.MYANMAR, Character.UnicodeScript.TIBETAN,
    )

    val languageCodes = setOf(
        "en", "ru", "uk", "bg", "sr", "hr", "sk", "sl", "cs", "pl", "de", "nl", "sv", "da", "no", "fr", "es", "pt", "it", "ca", "ro", "el", "fi", "hu")

    // a printf conversion, or %%
    val formatPattern = Regex("%[-+ #0]*\\d*(?:\\.\\d+)?[sdifuxXc%]")
    // a markup tag such as <tag>, </tag> or <br/>
    val markupPattern = Regex("<[^<>\\s][^<>]*>")
    // a variable reference such as {s0}, or the start of a conditional one such as {reg3?
    val variablePattern = Regex("\\{[A-Za-z]+\\d*[?}]")
    // variables, format conversions, markup and @-tags in one pattern
    val tokenPattern = Regex(
        variablePattern.pattern + "|" + formatPattern.pattern + "|" + markupPattern.pattern +
            "|@(?:#[+-]?|[A-Za-z]{1,2}[+-]?)"
    )

    // a word: a letter, then letters and marks
    val wordPattern = Regex("\\p{L}[\\p{L}\\p{M}]*")

    /** A run of digits. */
    val digitsPattern = Regex("\\d+")

    /** A separator between digits: comma, dot, Arabic separators or a non-breaking space. */
    val digitSeparator = Regex("(?<=\\d)[,.\\u066B\\u066C\\u00A0\\u202F](?=\\d)")

    /**
     * A thousands space: a space between a digit and exactly three digits ("12 345 678", "1 078").
     */
    val thousandsSpace = Regex("(?<=\\d) (?=\\d{3}(?!\\d))")

    /** A space before `,`/`.` ("20 , enemies"). */
    val spacedPunctuation = Regex("\\s[,.](?![.\\d])")

    // a comma between two letters with no space after it
    val missingSpace = Regex("\\p{L},\\p{L}")

    /** A sentence end directly followed by a capital letter ("end.Next"). */
    val sentenceSpacing = Regex("[\\p{Ll}\\}\\]][.!?]\\p{Lu}")

    // the same word of five or more letters twice in a row
    val repeatedWord = Regex("(?<!\\p{L})(\\p{L}{5,})\\s+\\1(?!\\p{L})", RegexOption.IGNORE_CASE)

    /**
     * A format character (\p{Cf}) inside a {variable} name, or right after `{` or `@`.
     */
    val invisibleChar = Regex(
        "\\{[^{}?/:]*\\p{Cf}[^{}?/:]*(?=[}?])|[{@]\\p{Cf}",
    )

    /**
     * Takes up to 8 characters before index and 14 from it. For index 20 in a 40-character text
     * this is substring(12, 34), always wrapped in "(…" and "…)".
     */
    private fun excerptAround(text: String, index: Int): String =
        "($EXCERPT_GAP${text.substring(max(0, index - EXCERPT_HEAD), min(text.length, index + EXCERPT_TAIL))}$EXCERPT_GAP)"

    /**
     * A line starting with "{!}" counts as having no letters.
     */
    fun hasLetters(english: String) =
        !english.startsWith("{!}") && english.any(Character::isLetter)

    /**
     * Variables and format conversions become spaces, not nothing, so their digits never join
     * neighbours. Example: in "1 078,50 and 007" the thousands space goes ("1078,50"), then the
     * comma ("107850"), and "007" trims to "7", giving {"107850", "7"}. Digits of other scripts
     * map through digitToInt, so an Arabic-Indic three counts as "3".
     */
    fun extractNumbers(text: String): Set<String> = variablePattern.replace(text, " ")
        .let { formatPattern.replace(it, " ") }
        // digits of any script become ASCII digits
        .map { if (it.isDigit()) (it.digitToInt() + '0'.code).toChar() else it }
        .joinToString("")
        // thousands spaces go first, then separators between digits
        .let { thousandsSpace.replace(it, "") }
        .let { digitSeparator.replace(it, "") }
        .let { digitsPattern.findAll(it) }
        // leading zeros do not count
        .map { match -> match.value.trimStart('0').ifEmpty { "0" } }
        .toSet()

    /**
     * Returns a description of the first [ ] or { } that does not balance, null if all of them do.
     * A bracket left open is reported as closed by the first later ')' that has no '(' of its own.
     */
    fun checkBrackets(text: String): String? {
        val curly = ArrayList<Int>()
        val strayClosers = ArrayList<Int>()
        var depth = 0
        for (index in text.indices) {
            when (val c = text[index]) {
                '(' -> depth++
                ')' -> if (depth > 0) depth-- else strayClosers += index
                '[', '{' -> curly += index
                ']', '}' -> {
                    if (curly.isEmpty()) return "'$c' at ${index + 1} closes nothing ${excerptAround(text, index)}"
                    val open = curly.removeLast()
                    // '[' and '{' share one stack, so "{a]" reports the '{' as closed by ']'.
                    // Positions in messages are 1-based.
                    if ((text[open] == '{') != (c == '}'))
                        return "'${text[open]}' at ${open + 1} is closed by '$c' at ${index + 1} ${excerptAround(text, open)}"
                }
            }
        }
        val dangling = curly.lastOrNull() ?: return null
        // Only the innermost open bracket is reported, paired with the first unmatched ')' after
        // it. Example: "[a)" gives "'[' at 1 is closed by ')' at 3".
        val later = strayClosers.firstOrNull { it > dangling }
        return if (later != null)
            "'${text[dangling]}' at ${dangling + 1} is closed by ')' at ${later + 1} ${excerptAround(text, dangling)}"
        else
            "'${text[dangling]}' at ${dangling + 1} is never closed ${excerptAround(text, dangling)}"
    }

    fun isUntranslated(key: String, english: String, translation: String, language: String): Boolean {
        // Only the part before '-' is compared, so "en-GB" is skipped like "en".
        if (language.substringBefore('-', language) == "en" || key.startsWith("str_credits_")) return false
        // text containing a link is skipped
        if (english.contains("http://", ignoreCase = true) || english.contains("https://", ignoreCase = true))
            return false
        // Equality ignores case and surrounding whitespace. Lines with three or more '^' never
        // count.
        return translation.trim().equals(english.trim(), ignoreCase = true)
                && TextMetrics.weight(english) >= 4
                && english.count { it == '^' } <= 2
    }

    /**
     * Checks the @-tags in [text] from [pos] on and adds what is wrong to [problems]; [pos] moves
     * forward in place, and with [inBrackets] reading stops after the closing ']'. Returns the number
     * of ';' read at this level, or -1 when the bracket is never closed.
     */
    fun checkTags(text: String, pos: IntArray, inBrackets: Boolean, language: String, problems: LinkedHashSet<String>): Int {
        var semicolons = 0
        while (pos[0] < text.length)
            when (text[pos[0]]) {
                '@' -> {
                    // find() may return a match further on, so only one starting exactly at pos
                    // counts as known.
                    val known = tagPattern.find(text, pos[0])?.takeIf { it.range.first == pos[0] }
                    if (known == null) {
                        val next = text.getOrNull(pos[0] + 1)
                        // A '@' followed by anything other than a letter or '#' is passed over
                        // without a report.
                        if (next != null && (next.isLetter() || next == '#'))
                            problems.add("unknown @-tag '${text.substring(pos[0], minOf(text.length, pos[0] + 3))}' at ${pos[0] + 1}")
                        pos[0]++
                        continue
                    }
                    pos[0] += known.value.length
                    // @#+ and @#- take no bracket, so nothing nested is read for them.
                    if (!known.value.endsWith("[")) continue
                    // for Russian, the letter after @P must name a case
                    if (known.value[1] == 'P' && language.substringBefore('-', language) == "ru"
                        && !russianCases.contains(known.value[2]))
                        problems.add("'${known.value.substring(1)}': Russian has the cases i r d v t p")
                    // The shared pos lets the nested call consume through the matching ']', so
                    // this loop resumes after it. Example: "@R[a;b]" reads "@R[", then "a;b]" with
                    // 1 semicolon.
                    val segments = checkTags(text, pos, inBrackets = true, language, problems)
                    // An unclosed bracket returns -1, not 0, so it draws no "no ; forms" report.
                    if (known.value[1] in "RL" && segments == 0)
                        problems.add("'${known.value.substring(1)}[…]' has no ; forms")
                }
                ']' -> if (inBrackets) { pos[0]++; return semicolons } else pos[0]++
                ';' -> { semicolons++; pos[0]++ }
                else -> pos[0]++
            }
        // Reaching the end inside brackets means the closing ']' never came.
        return if (inBrackets) -1 else semicolons
    }

    private const val EXCERPT_GAP = "…"
    private const val EXCERPT_HEAD = 8
    private const val EXCERPT_TAIL = 14
}
