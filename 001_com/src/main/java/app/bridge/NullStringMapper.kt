/*
 * A function object that returns null for any input string.
 */
package app.bridge

object NullStringMapper : (String) -> Any? {
    override fun invoke(value: String): Any? = null
}
