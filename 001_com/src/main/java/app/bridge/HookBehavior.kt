/*
 * Names three hook behaviors, each carrying a fixed integer code from 0 to 2.
 */
package app.bridge

enum class HookBehavior(val code: Int) { CHAIN(0), EXCLUSIVE(1), REPLACE(2) }
