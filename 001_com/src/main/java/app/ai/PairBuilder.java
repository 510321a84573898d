/*
 * Fills a map of list values from prefixed string entries. buildPairs strips the prefix, keeps
 * only keys the target map already has, and adds each non-blank trimmed value as a one-item list.
 */
package app.ai;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class PairBuilder {
    public final Map values;
    public final Map aliases;
    public final boolean strict;

    public PairBuilder(Map values, Map aliases, boolean strict) {
        this.values = values;
        this.aliases = aliases;
        this.strict = strict;
    }

    // Adds to targets every prefixed entry whose remaining key is already in targets and whose value is not blank.
    public static final Map buildPairs(Map entries, String prefix, Map targets) {
        ArrayList pairs = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            String suffix = StringsKt.removePrefix(key, prefix);
            Pair pair = null;
            // Both tests are needed because removePrefix leaves an unprefixed key unchanged, so a
            // bare key equal to a target key would otherwise match.
            String targetKey = StringsKt.startsWith(key, prefix, false) && targets.containsKey(suffix) ? suffix : null;
            if (targetKey != null) {
                String trimmed = StringsKt.trim((CharSequence) value).toString();
                // Whitespace-only values become null here and add no pair.
                if (trimmed.length() <= 0) {
                    trimmed = null;
                }
                if (trimmed != null) {
                    pair = new Pair(targetKey, CollectionsKt.listOf(trimmed));
                }
            }
            if (pair != null) {
                pairs.add(pair);
            }
        }
        // plus returns a new map in which a pair replaces an existing value; for example, prefix
        // "x.", entry "x.name"=" Bob " and targets {name=[]} give {name=[Bob]}.
        return MapsKt.plus(targets, pairs);
    }
}
