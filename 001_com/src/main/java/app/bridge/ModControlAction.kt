/*
 * Holds one control action: name, label, condition and optional targets.
 */
package app.bridge

data class ModControlAction(
    val name: String,
    val label: String,
    val condition: String,
    val targets: String?,
)
