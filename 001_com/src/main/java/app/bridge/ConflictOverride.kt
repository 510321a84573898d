/*
 * Holds one conflict override: a resolver id, a target id and the affected hook ids.
 */
package app.bridge

data class ConflictOverride(
    val resolverId: String,
    val targetId: String,
    val hookIds: List<String>
)
