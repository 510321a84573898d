/*
 * The mod manager's helpers from ModSupport.kt that need nothing outside app.bridge: bounded JSON
 * readers for manifests, the review registry, and grant keys.
 */
package app.collect

import app.bridge.InstalledMod
import app.bridge.ReviewKey
import app.bridge.ReviewStatus
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Locale

/**
 * Returns null for an absent or JSON null field. Any other value is turned into text first, so
 * both 1.5 and "1.5" give BigDecimal 1.5, while "abc" throws with the owner and field named.
 */
internal fun JSONObject.optDecimal(owner: String, field: String): BigDecimal? {
    if (!has(field) || isNull(field)) return null
    return "${get(field)}".toBigDecimalOrNull()
        ?: throw IllegalArgumentException("setting '$owner' has an invalid '$field'")
}

/**
 * Accepts only a non-blank string of at most max characters with no NUL character. A present but
 * bad value throws rather than returning null, so callers can tell "unset" from "wrong".
 */
internal fun JSONObject.optLocalizedString(owner: String, field: String, max: Int): String? {
    if (!has(field) || isNull(field)) return null
    val value = getString(field)
    if (value.isBlank() || value.length > max || value.contains('\u0000')) {
        throw IllegalArgumentException("setting '$owner' has invalid localized '$field'")
    }
    return value
}

/**
 * Same checks as optLocalizedString; only the wording of the error differs.
 */
internal fun JSONObject.optBoundedString(owner: String, field: String, max: Int): String? {
    if (!has(field) || isNull(field)) return null
    val value = getString(field)
    if (value.isBlank() || value.length > max || value.contains('\u0000')) {
        throw IllegalArgumentException("setting '$owner' has an invalid '$field'")
    }
    return value
}

/**
 * Unlike loadModControls, errors here propagate: a file over 1 MiB, a schemaVersion other than 1,
 * an unknown status name (from valueOf) or a repeated key all throw.
 */
internal fun loadReviewRegistry(file: java.io.File): Map<ReviewKey, ReviewStatus> {
    if (!file.isFile) return emptyMap()
    require(file.length() <= 1_048_576L) { "review registry is oversized" }
    val root = JSONObject(file.readText())
    require(root.getInt("schemaVersion") == 1) { "unsupported review registry schema" }
    val records = root.optJSONArray("records") ?: return emptyMap()
    return buildMap {
        for (i in 0 until records.length()) {
            val record = records.getJSONObject(i)
            // The digest is lowercased, so "AB12" and "ab12" give the same key and count as
            // duplicates.
            val key = ReviewKey(
                modId = record.getString("id"),
                version = record.getString("version"),
                sha256 = record.getString("sha256").lowercase(Locale.ROOT),
            )
            val status = ReviewStatus.valueOf(record.getString("status"))
            // put returns the earlier value for an existing key, so a non-null result means the
            // record repeats an earlier one.
            require(put(key, status) == null) { "duplicate review registry record" }
        }
    }
}

/** The key of an unrestricted grant, "id@version". */
internal fun InstalledMod.formatIdAtVersion(): String = "${manifest.id}@${manifest.version}"
