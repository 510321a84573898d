package com.telbeno.mbwarband.game

/** What the device offers and accepts: ABIs, CPU, GPU and OpenGL details. */
data class DeviceDiagnostics(
    val supportedAbis: List<String>,
    val gameAbis: List<String>,
    val cpuVendor: String,
    val cpuModel: String,
    val gpuVendor: String?,
    val gpuRenderer: String?,
    val gpuDriver: String?,
    val openGlVersion: String?,
    val openGlExtensions: List<String>,
    val textureProbes: List<TextureProbeResult>,
)
