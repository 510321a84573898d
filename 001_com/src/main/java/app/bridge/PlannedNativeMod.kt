/*
 * External mod entry for encode; disabled hooks are matched by id here, and LinkedHashSet keeps
 * insertion order.
 */
package app.bridge

data class PlannedNativeMod(
    val installed: InstalledMod,
    val storagePath: String,
    val disabledHookIds: LinkedHashSet<String>,
    val settings: Map<String, String>
)
