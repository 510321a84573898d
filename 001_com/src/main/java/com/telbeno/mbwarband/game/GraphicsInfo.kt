package com.telbeno.mbwarband.game

// Device graphics details.
internal data class GraphicsInfo(
    val vendor: String?,
    val renderer: String?,
    val driver: String,
    val version: String,
    val extensions: List<String>,
    val probes: List<TextureProbeResult>,
    val windowColours: Set<Int>,
) {
    /**
     * Log form is labelled "Graphics" rather than the class name; vendor and renderer print as
     * "null" when absent.
     */
    override fun toString(): String =
        "Graphics(vendor=$vendor, renderer=$renderer, driver=$driver, version=$version, extensions=$extensions" +
            ", probes=$probes, windowColours=$windowColours)"
}

/** The device's graphics details once they have been probed; null before that. */
internal object GlInfo {
    @Volatile var info: GraphicsInfo? = null

    fun current(): GraphicsInfo? = info
}
