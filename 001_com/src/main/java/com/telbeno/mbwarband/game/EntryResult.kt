package com.telbeno.mbwarband.game

/** One translated line as LlmTranslator checked it: the cleaned translation and what is wrong with it. */
class EntryResult(val translation: String?, val problems: List<String>)
