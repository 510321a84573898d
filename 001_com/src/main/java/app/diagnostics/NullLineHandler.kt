/*
 * Casts its input to String, so other input throws, and always returns null.
 */
package app.diagnostics

object NullLineHandler : (Any?) -> Any? {
    override operator fun invoke(input: Any?): Any? {
        input as String
        return null
    }
}
