package com.telbeno.mbwarband.game;

// The categories the checker reports. `label` is the name shown for each kind.
public enum TextDefectKind {
    BRACKETS("brackets"),
    MARKUP("@-tags"),
    EMPTY("empty"),
    SYMBOLS("odd characters"),
    NUMBERS("numbers"),
    ALPHABET("mixed alphabets"),
    BREAKS("line breaks"),
    TAGS("tags"),
    SPACING("spacing"),
    QUOTES("quotes"),
    REPEAT("repeated words");

    /**
     * Display text for the kind, which need not match the constant name; MARKUP, for example,
     * shows as @-tags.
     */
    public final String label;

    TextDefectKind(String label) {
        this.label = label;
    }
}
