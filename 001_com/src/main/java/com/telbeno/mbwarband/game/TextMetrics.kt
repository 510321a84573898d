package com.telbeno.mbwarband.game

/** How much text a line holds, for the untranslated-line check. */
object TextMetrics {
    /** One per word; in scripts written without spaces ([TranslationChecks.cjkScripts]) one per letter. */
    fun weight(text: String): Int = TranslationChecks.wordPattern.findAll(text).sumOf { word ->
        if (Character.UnicodeScript.of(word.value.codePointAt(0)) in TranslationChecks.cjkScripts) word.value.length else 1
    }
}
