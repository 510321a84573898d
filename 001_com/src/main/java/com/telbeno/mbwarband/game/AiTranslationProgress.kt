package com.telbeno.mbwarband.game

/**
 * ModTask refuses to undo a translation while a running entry matches its moduleId and target.
 */
data class AiTranslationProgress(
    val moduleId: String,
    val source: String,
    val target: String,
    val total: Int,
    val done: Int,
    val running: Boolean,
    val file: String?,
    val stats: AiTranslationStats,
)

/** The progress of the running (or last) translation, published by LlmTranslator.publishProgress through LogLineFilter(3). */
@Volatile
var translationProgress: AiTranslationProgress? = null
