package com.telbeno.mbwarband.game

/** Lines of the game's `key = value` config files. */
object GameConfig {
    /** Group 2 is the key and group 4 the value: "  texture_detail = 100" gives "texture_detail" and "100". */
    val assignmentPattern = Regex("""(\s*)([^\s=#][^=]*?)(\s*=)(.*)""")
}
