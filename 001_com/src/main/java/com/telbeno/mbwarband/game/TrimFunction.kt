/*
 * A reusable function object that trims surrounding whitespace from a string.
 */
package com.telbeno.mbwarband.game

internal object TrimFunction : (String) -> String {
  override fun invoke(text: String): String = text.trim()
}
