/*
 * Describes one installed game module: identity, active flag, artwork, languages, path, stacking
 * parent, warnings and missing resources.
 */
package com.telbeno.mbwarband.game

data class InstalledGameModule(
    val id: String,
    @JvmField val name: String,
    val kind: String,
    val active: Boolean,
    val artworkUrl: String?,
    val languages: List<String>,
    val canonicalPath: String,
    val moduleName: String?,
    val stacksOn: String?,
    val warnings: List<String>,
    val missingResources: List<String>,
)
