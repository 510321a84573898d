/*
 * Holds an optional name and summary; either may be null.
 */
package app.bridge

data class ModLocalization(val name: String?, val summary: String?)
