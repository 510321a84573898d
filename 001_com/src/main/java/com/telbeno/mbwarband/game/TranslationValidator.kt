/*
 * Checks that a translation keeps the English text's brace placeholders and printf-style codes,
 * and can repair renamed brace placeholders. Brace text is tokenized by collectPlaceholders, and
 * placeholderKeys reduces those tokens to comparable names. validate compares the two names sets
 * and the printf order. repairTranslation swaps unknown names for lost ones and keeps the result
 * only if validate then finds nothing.
 */
package com.telbeno.mbwarband.game

object TranslationValidator {
    val bidiControls = setOf('\u200E', '\u200F', '\u061C') + ('\u202A'..'\u202E') + ('\u2066'..'\u2069')

    val quoteChars = setOf('"', '«', '»', '“', '”', '„', '「', '」')

    /**
     * Matches codes such as %d, %-5s, %.2f and %%; checkPlaceholderOrder compares them as exact
     * text in sequence.
     */
    val printfPattern = Regex("%[-+ #0]*\\d*(?:\\.\\d+)?[sdifuxXc%]")
    val angleTagPattern = Regex("<[^<>\\s][^<>]*>")
    val bracketTagPattern = Regex("\\[[A-Za-z0-9_.:-]+]")
    /**
     * Captures the name after an opening brace up to a closing brace or '?'. The lookahead leaves
     * that terminator unconsumed, so applyReplacement can return "{" plus a new name and keep it.
     */
    val bracePattern = Regex("\\{([^{}?/:]+)(?=[}?])")
    val newlinePattern = Regex("\\s*[\\r\\n]+\\s*")
    val leadingTagPattern = Regex("^\\[[A-Za-z0-9_.:-]+]\\s*")

    /**
     * Returns false on unbalanced braces. Example: "Hi {name}, {n?s}" adds "{name}" and "{n?…}",
     * then recurses into "s", which adds nothing.
     */
    private fun collectPlaceholders(text: String, out: MutableList<String>): Boolean {
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A closing brace reached outside any open brace means the text is unbalanced.
            if (c == '}') {
                return false
            }
            if (c == '{') {
                // Scans forward, counting nesting depth, to find the brace that closes the one at
                // i; none found means unbalanced.
                val end = run {
                    var depth = 0
                    var j = i
                    var found: Int? = null
                    while (j < text.length) {
                        if (text[j] == '{') {
                            depth++
                        }
                        if (text[j] == '}') {
                            depth--
                            if (depth == 0) {
                                found = j
                                break
                            }
                        }
                        j++
                    }
                    found
                } ?: return false
                val inner = text.substring(i + 1, end)
                // Only a '?' outside nested braces makes a conditional, so "{a{b?c}}" stays one
                // plain token.
                val qi = indexOfTopLevel(inner, '?')
                if (qi >= 0) {
                    val cond = inner.substring(0, qi)
                    out.add("{$cond?…}")
                    val rest = inner.substring(qi + 1)
                    if (!collectPlaceholders(rest, out)) {
                        return false
                    }
                } else {
                    val si = indexOfTopLevel(inner, '/')
                    if (si >= 0) {
                        out.add("{…/…}")
                        // The whole inner text is rescanned so braces nested inside either
                        // alternative are still collected.
                        if (!collectPlaceholders(inner, out)) {
                            return false
                        }
                    } else {
                        out.add("{$inner}")
                    }
                }
                // Jumps to the closing brace; the i++ below then moves past it.
                i = end
            }
            i++
        }
        return true
    }

    internal fun placeholderKeys(tokens: List<String>): Set<String> = tokens.mapNotNull {
        // Alternation tokens, "{!}" and names beginning with a dot carry no key and are left out
        // of comparisons.
        if (it == "{…/…}" || it == "{!}" || it.startsWith("{.")) return@mapNotNull null
        when {
            // "{n?…}" yields "n" by dropping the leading brace and the trailing "?…}"; "{name}"
            // yields "name".
            it.endsWith("?…}") -> it.substring(1, it.length - 3)
            else -> it.substring(1, it.length - 1)
        }
    }.toSet()

    internal fun parsePlaceholders(text: String): List<String>? = buildList {
        if (!collectPlaceholders(text, this)) return null
    }

    /**
     * Depth rises and falls with braces, so only a needle outside all nested braces counts;
     * returns -1 if none.
     */
    private fun indexOfTopLevel(text: String, needle: Char): Int {
        var depth = 0
        for ((idx, current) in text.withIndex()) {
            when (current) {
                '{' -> depth++
                '}' -> depth--
                needle -> if (depth == 0) return idx
            }
        }
        return -1
    }

    internal fun checkPlaceholderOrder(english: String, translation: String): String? {
        val engOrder = printfPattern.findAll(english).map { it.value }.toList()
        val locOrder = printfPattern.findAll(translation).map { it.value }.toList()
        // Example: English "%d of %s" with translation "%s of %d" gives "it must keep %d %s in
        // this order".
        if (locOrder == engOrder) return null
        val needed = engOrder.joinToString(" ").ifEmpty { "no % placeholders" }
        return "it must keep $needed in this order"
    }

    fun isQuoted(text: String): Boolean {
        val trimmed = text.trim()
        // The two ends may be different quote characters, as in «text".
        return trimmed.length >= 2 && trimmed.first() in quoteChars && trimmed.last() in quoteChars
    }

    fun repairTranslation(
        english: String,
        translation: String,
        engAngle: Set<String>,
    ): String? {
        val englishTokens = parsePlaceholders(english) ?: return null
        val enPlaceholders = placeholderKeys(englishTokens)
        val translationTokens = parsePlaceholders(translation) ?: return null
        // These are the English names the translation lost, available to replace unknown names in
        // order.
        val releasedPlaceholders = (enPlaceholders - placeholderKeys(translationTokens)).toMutableSet()

        // Example: English "{name} has {count}", translation "{nom} has {count}". Here "name" is
        // released, so "{nom" becomes "{name" and the result is "{name} has {count}".
        val repaired = bracePattern.replace(translation) { m ->
            applyReplacement(m, enPlaceholders, engAngle, releasedPlaceholders)
        }
        // Returns null when nothing changed or the repaired text still fails validation, so
        // callers only get a fully fixed string.
        if (repaired == translation || validate(english, repaired).isNotEmpty()) {
            return null
        }
        return repaired
    }

    /**
     * A placeholder the English text does not have takes the place of one the translation lost
     * (the first of [releasedPlaceholders], which it uses up); others stay as they are.
     */
    private fun applyReplacement(
        m: MatchResult,
        enPlaceholders: Set<String>,
        engAngle: Set<String>,
        releasedPlaceholders: MutableSet<String>,
    ): String {
        val raw = m.value
        if (m.groupValues[1] in enPlaceholders) return raw
        val released = releasedPlaceholders.firstOrNull() ?: return raw
        releasedPlaceholders.remove(released)
        return "{$released"
    }

    fun validate(english: String, translation: String): List<String> {
        // Unbalanced English gives no reference, so no problems are reported.
        val englishTokens = parsePlaceholders(english) ?: return emptyList()
        val localTokens = parsePlaceholders(translation) ?: return listOf("unpaired braces")
        val en = placeholderKeys(englishTokens)
        val loc = placeholderKeys(localTokens)
        val problems = listOfNotNull(
            (en - loc).takeIf { it.isNotEmpty() }?.let {
                "lacks " + it.joinToString(" ") { p -> "{$p}" }
            },
            (loc - en).takeIf { it.isNotEmpty() }?.let {
                "unknown " + it.joinToString(" ") { p -> "{$p}" }
            },
            checkPlaceholderOrder(english, translation),
        )
        return problems
    }

    fun placeholderSet(text: String): Set<String> {
        return parsePlaceholders(text)?.let { placeholderKeys(it) } ?: emptySet()
    }

    /**
     * Counts runs of letters outside braces and angle brackets, sharing one depth counter that
     * never drops below zero. "Hello {name}, <b>world</b>" counts 2, and digits never count, so "3
     * men" counts 1.
     */
    fun countWords(text: String): Int {
        var count = 0
        var depth = 0
        var inWord = false
        for (ch in text) {
            when (ch) {
                '{',
                '<',
                -> depth++

                '}',
                '>',
                -> if (depth > 0) depth--
            }
            val isWordChar = depth == 0 && ch.isLetter()
            if (isWordChar && !inWord) count++
            inWord = isWordChar
        }
        return count
    }

}
