package app.bridge

/** A built-in or installed mod, as the state and the hook checks see it. */
interface ModModuleRecord {
    val manifest: ModManifest
}
