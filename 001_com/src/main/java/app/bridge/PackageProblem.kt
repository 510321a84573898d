/*
 * Ties a problem message to the directory name it concerns.
 */
package app.bridge

data class PackageProblem(
    val directoryName: String,
    val message: String
)
