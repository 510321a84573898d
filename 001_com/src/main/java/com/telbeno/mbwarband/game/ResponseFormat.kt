package com.telbeno.mbwarband.game

/** How LlmTranslator asks for its answer: numbered text lines, or a strict JSON schema. */
enum class ResponseFormat { TEXT, SCHEMA }
