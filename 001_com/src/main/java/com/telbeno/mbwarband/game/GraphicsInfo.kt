package com.telbeno.mbwarband.game

// Device graphics details.
internal data class GraphicsInfo(
    val vendor: String?,
    val renderer: String?,
    val driver: String,
    val version: String,
    val extensions: List<String>,
    val probes: List<String>,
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
