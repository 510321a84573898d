/*
 * Value with a summary string, an inspected count and an untyped evidence list, compared field by
 * field and hashed with factor 31.
 */
package com.telbeno.mbwarband.game;

import app.diagnostics.StringHelper;

import java.util.List;

/**
 * Holds a summary, a count and an evidence list.
 */
public final class TextureInspection {
    public final String summary;
    public final int inspected;
    /**
     * Raw List, so element types are unchecked and equality relies on each element's own equals.
     */
    public final List evidence;

    /**
     * The constructor takes the count first, unlike the field and toString order, so argument
     * order needs care at call sites.
     */
    public TextureInspection(int inspected, String summary, List evidence) {
        this.summary = summary;
        this.inspected = inspected;
        this.evidence = evidence;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextureInspection)) {
            return false;
        }
        TextureInspection textureInspection = (TextureInspection) obj;
        if (!this.summary.equals(textureInspection.summary)) {
            return false;
        }
        if (this.inspected != textureInspection.inspected) {
            return false;
        }
        return this.evidence.equals(textureInspection.evidence);
    }

    public int hashCode() {
        // summary's hash times 31 is combined with inspected through StringHelper, then evidence's
        // hash is added. A null summary or evidence throws.
        return (StringHelper.hashCombineInt(this.inspected, this.summary.hashCode() * 31, 31) + this.evidence.hashCode());
    }

    public String toString() {
        return "TextureInspection(summary=" + this.summary + ", inspected=" + this.inspected + ", evidence=" + this.evidence + ")";
    }
}
