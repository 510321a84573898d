package app.collect;

/**
 * Declares no members and extends nothing but Object.
 */
public abstract class TranslationSettings {}
