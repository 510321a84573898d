/*
 * Holds an optional value, an optional setting name and a per-setting map, all empty by default.
 */
package app.bridge

data class GameConfigValue(
    val value: String? = null,
    val setting: String? = null,
    val bySetting: Map<String, String> = emptyMap()
)
