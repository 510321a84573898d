package com.telbeno.mbwarband.game

/** A patch that replaces text in one module file, [file] being its path inside the module folder. */
data class StringReplace(val file: String, val edits: List<TextEdit>) : PatchCode
