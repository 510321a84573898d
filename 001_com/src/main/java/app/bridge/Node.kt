/*
 * Holds a manifest, its installed mod or null, and its sort rank.
 */
package app.bridge

data class Node(val manifest: ModManifest, val installed: InstalledMod?, val preferredOrder: Int)
