/*
 * Pairs a mutable list of found mod versions with a nullable allowed flag.
 */
package app.bridge

data class ModuleMods(
    val mods: ArrayList<FoundModVersion>,
    val allowed: Boolean?
)
