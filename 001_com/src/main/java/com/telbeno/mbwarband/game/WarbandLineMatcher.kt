package com.telbeno.mbwarband.game

/** `key = value` lines of the game's config files, split so that only the value is rewritten. */
object WarbandLineMatcher {
    /** Groups: 1 indent, 2 key, 3 `=` with its spaces, 4 value, 5 trailing spaces. */
    val linePattern = Regex("""(\s*)([^\s=#][^=]*?)(\s*=\s*)(.*?)(\s*)""")
}
