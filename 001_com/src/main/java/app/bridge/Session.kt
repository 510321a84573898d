/*
 * Pairs a RepositoryScan with a build string; data class equality and copy cover both.
 */
package app.bridge

data class Session(
    val scan: RepositoryScan,
    val gameBuild: String,
)
