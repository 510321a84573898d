package app.collect;

/**
 * Declares no members of its own; everything comes from TranslationSettingsBase.
 */
public abstract class TranslationSettings {}
