/*
 * Bundles six read-only string lists, each property holding the entries for one relation kind.
 */
package app.bridge

data class ModCompatibility(
    val requires: List<String>,
    val compatible: List<String>,
    val incompatible: List<String>,
    val loadAfter: List<String>,
    val loadBefore: List<String>,
    val supersedes: List<String>,
)
