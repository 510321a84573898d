/*
 * Describes one mod setting and converts values between raw input, stored text and typed values.
 * normalizeValue checks an incoming value against the field's type, bounds, length and options,
 * and returns the canonical text that gets stored. parseValue turns that stored text back into a
 * typed value. It does no checking of its own, so it expects text in the form normalizeValue
 * produces.
 */
package app.bridge

import java.io.Serializable
import java.math.BigDecimal
import java.math.BigInteger

/**
 * min and max apply only to INT and FLOAT values, and only when non-null; maxLength applies only
 * to STRING values.
 */
data class ModSettingField @JvmOverloads constructor(
    val key: String,
    val type: SettingType,
    val label: String,
    val description: String,
    val defaultValue: String,
    val min: BigDecimal?,
    val max: BigDecimal?,
    val step: BigDecimal?,
    val maxLength: Int,
    val advanced: Boolean = false,
    // Only checked for string settings: when non-empty, the value must be one of these options' values.
    val options: List<ModSettingOption> = emptyList(),
    // Localized overrides of label, description and options.
    val localizations: Map<String, ModSettingLocalization> = emptyMap(),
) {
    // Validates a value and returns its canonical string form.
    fun normalizeValue(value: Any?): String {
        // Each branch reports bad input by throwing IllegalArgumentException, either directly or
        // through require, and never returns a fallback.
        return when (type) {
            SettingType.BOOL -> {
                // Accepts a Boolean or exactly the strings "true" and "false", so "True" or "1" is
                // rejected.
                val flag = value as? Boolean
                    ?: when (value) {
                        "true" -> true
                        "false" -> false
                        else -> throw IllegalArgumentException("setting '$key' must be true or false")
                    }
                flag.toString()
            }
            SettingType.INT, SettingType.FLOAT -> {
                // Int and Long convert exactly; other numbers go through their decimal text, so a
                // Double 0.1 becomes 0.1 rather than its binary expansion; NaN, infinities and
                // non-numeric strings become null.
                val number = when (value) {
                    is Int, is Long -> BigDecimal((value as Number).toLong())
                    is Number -> value.toDouble().takeIf { it.isFinite() }?.let { BigDecimal(it.toString()) }
                    is String -> value.toBigDecimalOrNull()
                    else -> null
                }
                require(number != null) { "setting '$key' must be a finite number" }
                if (type == SettingType.INT) {
                    // Zero is handled apart so that a zero with a scale still counts as an integer.
                    val integral = if (number.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else number.stripTrailingZeros()
                    // For example, "2.0" strips to 2 with scale 0 and passes, while "2.5" keeps
                    // scale 1 and fails.
                    require(integral.scale() <= 0) { "setting '$key' must be an integer" }
                }
                // Bounds compare numerically, so "5.00" against a max of 5 passes.
                if (min != null) require(number >= min) { "setting '$key' is below $min" }
                if (max != null) require(number <= max) { "setting '$key' is above $max" }
                if (type == SettingType.INT) {
                    val integerValue = number.toBigInteger()
                    // A bitLength below 32 is exactly the Int range: 2147483647 passes and
                    // 2147483648 fails.
                    require(integerValue.bitLength() < 32) { "setting '$key' is out of range" }
                } else {
                    val floatValue = number.toFloat()
                    // A FLOAT only has to fit in a Float, so 1e39 overflows to infinity and fails;
                    // any extra precision stays in the stored text.
                    require(floatValue.isFinite()) { "setting '$key' is out of range" }
                }
                // Stored without trailing zeros; `-0` is stored as `0`.
                val stripped = if (number.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else number.stripTrailingZeros()
                // toPlainString avoids exponent form: 1000 strips to 1E+3 but is stored as "1000".
                val normalized = stripped.toPlainString()
                if (normalized == "-0") "0" else normalized
            }
            SettingType.STRING -> {
                val text = value as? String
                    ?: throw IllegalArgumentException("setting '$key' must be a string")
                // Length counts UTF-16 chars, and a NUL anywhere rejects the value.
                require(text.length <= maxLength && text.indexOfFirst { it == '\u0000' } < 0) {
                    "setting '$key' exceeds $maxLength characters or contains NUL"
                }
                if (options.isNotEmpty()) {
                    // Matching is exact and case-sensitive, and an option's available flag is not
                    // consulted here.
                    require(options.any { it.value == value }) {
                        "setting '$key' must be one of its options"
                    }
                }
                text
            }
        }
    }

    fun parseValue(value: String): Serializable =
        when (type) {
            // Any text other than "true", including "TRUE", parses as false.
            SettingType.BOOL -> value == "true"
            // INT values parse as Long, or as Double when they are not an exact Long.
            SettingType.INT -> value.toBigDecimal().let { runCatching { it.longValueExact() }.getOrDefault(it.toDouble()) }
            // Text that is not a number makes toBigDecimal throw NumberFormatException.
            SettingType.FLOAT -> value.toBigDecimal().toDouble()
            SettingType.STRING -> value
        }
}
