package app.bridge

/** How a hook attaches: an imported symbol (ByteHook), a function (ShadowHook UNIQUE) or a byte patch. */
enum class HookMechanism(val code: Int) { IMPORT(0), FUNCTION(1), PATCH(2) }
