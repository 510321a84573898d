package app.bridge

/** abiName is the Build ABI name, objectFileName the package file holding the native object for it. */
enum class AbiDefinition(val abiName: String, val label: String, val objectFileName: String) {
    ARM64("arm64-v8a", "64-bit", "mod.arm64.o"),
    ARMV7("armeabi-v7a", "32-bit", "mod.armv7.o");

    companion object {
        val all = entries
    }
}
