package app.bridge

/** kind is the Build ABI name, source the package file holding the native object for it. */
enum class AbiDefinition(val kind: String, val label: String, val source: String) {
    ARM64("arm64-v8a", "64-bit", "mod.arm64.o"),
    ARMV7("armeabi-v7a", "32-bit", "mod.armv7.o");

    companion object {
        val all = entries
    }
}
