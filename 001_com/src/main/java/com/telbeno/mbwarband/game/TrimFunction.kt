/*
 * A reusable function object that trims surrounding whitespace from a string.
 */
package com.telbeno.mbwarband.game

internal object TrimFunction : (String) -> String {
  override fun invoke(p0: String): String = p0.trim()
}
