/*
 * Records a mod package's files, hash, review status and Java scan problems; isClean needs a Java
 * component with no problems, and hasUnbundledProblems reports problems only for mods that are not
 * bundled.
 */
package app.bridge

import java.io.File

data class InstalledMod(
    override val manifest: ModManifest,
    val packageDirectory: File,
    val objectFile: File,
    val packageSha256: String,
    val reviewStatus: ReviewStatus,
    val javaArchive: File?,
    val javaSandboxProblems: List<String>,
    val bundled: Boolean,
) : ModModuleRecord {
    val version: String get() = manifest.version

    fun isClean(): Boolean = manifest.javaComponent != null && javaSandboxProblems.isEmpty()

    fun hasUnbundledProblems(): Boolean =
        manifest.javaComponent != null && javaSandboxProblems.isNotEmpty() && !bundled
}
