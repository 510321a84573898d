package app.bridge

/** An entry of ModManifest.basedOn: the package a mod derives from, and what that one derives from. */
data class ModPackageRef(val id: String, val name: String, val author: String, val basedOn: List<ModPackageRef>)
