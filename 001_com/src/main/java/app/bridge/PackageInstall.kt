/*
 * Pairs an installed manifest with the version it replaced, if any.
 */
package app.bridge

data class PackageInstall(
    val manifest: ModManifest,
    val replacedVersion: String?
)
