/*
 * Categories of translation issues, ranging from pack and encoding problems to untranslated and AI
 * ones.
 */
package com.telbeno.mbwarband.game;

public enum TranslationIssueKind {
    PACK,
    ENCODING,
    FONT,
    MIGRATION,
    VARIABLES,
    LINT,
    UNTRANSLATED,
    AI
}
