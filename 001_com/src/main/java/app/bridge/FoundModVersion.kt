package app.bridge

// A mod found by name, with its version.
data class FoundModVersion(val name: String, val version: String) {
    /**
     * Replaces the generated data-class text with a shorter "Found" form.
     */
    override fun toString() = "Found(name=$name, version=$version)"
}
