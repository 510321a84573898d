package com.telbeno.mbwarband.game

/**
 * Data class: equality and copy cover every field listed here.
 */
internal data class AiTranslationSettings(
    val endpoint: String,
    val apiKey: String,
    val model: String,
    val mode: HookType,
    val chunkSize: Int,
    val prePrompt: String,
    val notes: String,
    val local: Boolean,
)
