/*
 * Holds one entry point string; equality compares only that value.
 */
package app.bridge

data class JavaComponent(val entrypoint: String)
