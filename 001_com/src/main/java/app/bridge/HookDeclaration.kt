/*
 * Describes one hook and derives a string key from the fields that matter for its mechanism.
 */
package app.bridge

data class HookDeclaration(
    val id: String,
    val mechanism: HookMechanism,
    val behavior: HookBehavior,
    val callerLibrary: String?,
    val targetLibrary: String,
    val symbol: String?,
    val offset: Long?,
    val length: Int?
) {
    /**
     * Nulls become empty and offsets are lowercase hex, so a FUNCTION hook on "lib" with no symbol
     * and offset 4096 gives "function:lib:1000"; a symbol, when present, takes the offset's place.
     */
    fun key(): String = when (mechanism) {
        HookMechanism.IMPORT ->
            "import:${callerLibrary.orEmpty()}:$targetLibrary:${symbol.orEmpty()}"
        HookMechanism.FUNCTION ->
            "function:$targetLibrary:${symbol ?: offset?.toString(16).orEmpty()}"
        HookMechanism.PATCH ->
            "patch:$targetLibrary:${offset?.toString(16).orEmpty()}"
    }
}
