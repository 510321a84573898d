/*
 * Immutable snapshot that groups translation settings, a list of source strings and a progress
 * value, and compares instances field by field. The constructor keeps the given list by reference,
 * so later changes to that list also change what equals and hashCode return.
 */
package com.telbeno.mbwarband.game;

import java.util.ArrayList;

public final class AiTranslationView {
    public final AiTranslationSettings settings;
    public final ArrayList<String> sources;
    public final AiTranslationProgress progress;

    public AiTranslationView(AiTranslationSettings settings, ArrayList<String> sources, AiTranslationProgress progress) {
        this.settings = settings;
        this.sources = sources;
        this.progress = progress;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AiTranslationView)) {
            return false;
        }
        AiTranslationView aiTranslationView = (AiTranslationView) other;
        // If any field of this object is null, this line throws NullPointerException, because
        // equals is called directly on this object's fields.
        return this.settings.equals(aiTranslationView.settings) && this.sources.equals(aiTranslationView.sources) && this.progress.equals(aiTranslationView.progress);
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in the same order equals checks them. For field hashes s, l
        // and p the result is (s*31 + l)*31 + p, and int overflow wraps silently.
        return (((this.settings.hashCode() * 31) + this.sources.hashCode()) * 31) + this.progress.hashCode();
    }

    @Override
    public final String toString() {
        return "AiTranslationView(settings=" + this.settings + ", sources=" + this.sources + ", progress=" + this.progress + ")";
    }
}
