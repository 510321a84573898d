package app.bridge

import app.mapping.JsonAction

/**
 * Maps every string to null, whatever its content.
 */
object NullStringMapper : JsonAction<String, Any?> {
    override fun map(value: String): Any? = null
}
