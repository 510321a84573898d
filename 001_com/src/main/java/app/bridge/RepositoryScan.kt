/*
 * Pairs the installed mods from a scan with the package problems it recorded.
 */
package app.bridge

data class RepositoryScan(val mods: List<InstalledMod>, val problems: List<PackageProblem>)
