/*
 * Builds six graphics-quality presets as lists of config, mod and texture changes, works out which
 * preset the current setup matches, and applies one preset by name. getPresets adapts the presets
 * to the device's texture-format support, refresh rate and colour formats, and buildPreset turns
 * each preset's parameters into PresetChange entries. findMatchingPreset and applyPreset both walk
 * those same entries: one compares them through matchesChange and valuesMatch, the other writes
 * them to the game config, ModManager and texture settings. These methods work only on an instance
 * built with the Context and GameManager constructor. The companion object holds two volatile
 * flags that all instances share.
 */
package com.telbeno.mbwarband.game

import android.content.ContentResolver
import android.content.Context
import android.hardware.display.DisplayManager
import android.net.Uri
import android.view.Display
import app.bridge.ModManager
import app.graphics.ColorFormats
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The three constructors fill the four untyped slots with unrelated values. The accessors below
 * assume the (Context, GameManager) constructor.
 */
class StorageConfig {

    // Each constructor fills the four shared slots with its own values.
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?

    constructor(name: String?, uri: Uri?, contentResolver: ContentResolver?, values: LinkedHashMap<*, *>?) {
        first = name
        second = uri
        third = contentResolver
        fourth = values
    }

    constructor(firstFile: File?, secondFile: File?, thirdFile: File?, packCommonRes: Any?) {
        first = firstFile
        second = secondFile
        third = thirdFile
        fourth = packCommonRes
    }

    /**
     * Only this constructor creates its own ModManager and TextureCache from the context; on an
     * instance made by either other constructor, the private accessors below fail at their casts.
     */
    constructor(context: Context, backend: GameManager) {
        first = context
        second = backend
        third = ModManager(context)
        fourth = TextureCache(context)
    }

    private val context: Context get() = first as Context
    private val backend: GameManager get() = second as GameManager
    private val modManager: ModManager get() = third as ModManager
    private val settingsStore: TextureCache get() = fourth as TextureCache

    /**
     * Presets are returned from lowest to highest quality; findMatchingPreset takes the first full
     * match, so this order decides which id wins when several match.
     */
    fun getPresets(): List<GraphicsPreset> {
        val current = settingsStore.loadSettings()
        // Resolving a copy whose format is set to auto shows which format the device would pick by
        // itself, regardless of the format the user has stored.
        val gpuFormat = settingsStore.resolveFormat(
            current.copy(format = "auto")
        )
        // When that format is an ASTC one, each preset uses its own astcFormat; otherwise
        // buildPreset writes auto. A null result counts as no ASTC.
        val hasAstc = gpuFormat?.let { it.startsWith("astc") } ?: false

        val displayManager = context.getSystemService(DisplayManager::class.java)
        // The highest refresh rate among the display's modes, rounded, becomes max_framerate for
        // medium and above; a missing display, no modes or a rate that rounds to 0 falls back to
        // 60. For example, modes of 60.0 and 119.88 Hz give 120.
        val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)

        // Max refresh rate
        val maxHz = display?.supportedModes?.maxOfOrNull { it.refreshRate }?.let { it.roundToInt() } ?.takeIf { it > 0 } ?: 60
        val maxHzStr = maxHz.toString()

        // Screen colour depth
        val support = ColorFormats.supportedFormats()
        val hdrFramebuffer = support?.contains(WindowColour(10, 10, 10, false)) ?: false
        // Only veryHigh and ultra use this detected format; potato and low turn the
        // framebuffer-format mod off, and medium and high keep buildPreset's default of rgb888.
        val screenFramebuffer = if (hdrFramebuffer) "rgb10a2" else "rgb888"

        return listOf(
            buildPreset(
                hasAstc, "potato", "astc10x10", 1, false, null,
                0, 0, 3, 0, 0,
                256, ExceptionSize.DOUBLE, "30", "0.25", "0", 0, 0, 0,
                framebufferFormat = null
            ),
            buildPreset(
                hasAstc, "low", "astc8x8", 25, false, null,
                0, 0, 2, 0, 0,
                512, ExceptionSize.DOUBLE, "60", "0.4", "0", 1,
                anisotropic_filtering = 0, framebufferFormat = null
            ),
            buildPreset(
                hasAstc, "medium", "astc6x6", 50, false, null,
                1, 1, 1, 50, 30,
                1024, ExceptionSize.DOUBLE, maxHzStr, "0.6", "0.5", 2
            ),
            buildPreset(
                hasAstc, "high", "astc4x4", 100, false, null,
                2, 2, 1, 50, 50,
                2048, ExceptionSize.ORIGINAL, maxHzStr, "0.8", "0.75", 3,
                enableWind = true, characterShadows = true, uncompressedFonts = true
            ),
            buildPreset(
                hasAstc, "veryHigh", "astc4x4", 100, true, null,
                3, 3, 0, 70, 80,
                4096, ExceptionSize.ORIGINAL, maxHzStr, "1", "1", 4,
                enableWind = true, dynamicClouds = true, biggerTextures = true,
                uncompressedFonts = true, characterShadows = true,
                framebufferFormat = screenFramebuffer,
                gammaRestore = true, shadowDepthTextures = true
            ),
            buildPreset(
                hasAstc, "ultra", "astc4x4", 100, true, "1",
                3, 3, 0, 100, 100,
                0, ExceptionSize.ORIGINAL, maxHzStr, "1", "1", 5,
                enableWind = true, dynamicClouds = true, biggerTextures = true,
                uncompressedFonts = true, characterShadows = true,
                framebufferFormat = screenFramebuffer,
                gammaRestore = true, shadowDepthTextures = true
            )
        )
    }

    /**
     * Turns one preset's parameters into an ordered list of PresetChange entries, converting every
     * value with toString so booleans become true or false; the same list drives both matching and
     * applying.
     */
    @Suppress("LocalVariableName")
    private fun buildPreset(
        hasAstc: Boolean,
        id: String,
        astcFormat: String,
        textureDetail: Int,
        enableHdr: Boolean,
        taaScale: String?,
        shadowQuality: Int,
        shadowmapQuality: Int,
        floraLodDetail: Int,
        degradeDistance: Int,
        grassDensity: Int,
        maxImageSize: Int,
        exceptionSize: ExceptionSize,
        maxHz: String,
        moreCharacters: String,
        shadowsOnMore: String,
        number_of_corpses: Int,
        enable_particles: Int = 1,
        anisotropic_filtering: Int = 1,
        enableWind: Boolean = false,
        dynamicClouds: Boolean = false,
        framebufferFormat: String? = "rgb888",
        gammaRestore: Boolean = false,
        shadowDepthTextures: Boolean = false,
        biggerTextures: Boolean = false,
        uncompressedFonts: Boolean = false,
        characterShadows: Boolean = false
    ): GraphicsPreset {
        val mods = arrayListOf<PresetChange>()

        // All three helpers append to mods in call order; config and texture entries leave target
        // empty, because only mod entries are addressed to a mod id.
        fun addConfig(key: String, value: Any) {
            mods.add(PresetChange(kind = "config", target = "", key = key, value = value.toString()))
        }
        fun addMod(target: String, key: String, value: Any) {
            mods.add(PresetChange(kind = "mod", target = target, key = key, value = value.toString()))
        }
        fun addTexture(key: String, value: Any) {
            mods.add(PresetChange(kind = "texture", target = "", key = key, value = value.toString()))
        }

        addConfig("auto_gfx_quality", 0)
        addConfig("texture_detail", textureDetail)
        addConfig("character_detail", moreCharacters)
        addConfig("character_shadow_detail", shadowsOnMore)
        addConfig("number_of_corpses", number_of_corpses)
        addConfig("enable_particles", enable_particles)
        addConfig("anisotropic_filtering", anisotropic_filtering)
        addConfig("flora_lod_detail", floraLodDetail)
        // Maps 0..100 onto 75..150 with one decimal and a dot separator from Locale.ROOT; for
        // example, 50 gives 75 + 37.5, written as 112.5.
        addConfig("flora_degrade_distance", String.format(Locale.ROOT, "%.1f", 75 + 0.75 * degradeDistance))
        addConfig("grass_density", grassDensity)
        // Both shadow toggles are on for any shadowQuality above 0; plant shadows take
        // shadowQuality minus one clamped to 0..2, so 0 and 1 give 0, 2 gives 1 and 3 gives 2.
        addConfig("enable_environment_shadows", if (shadowQuality > 0) 1 else 0)
        addConfig("enable_character_shadows", if (shadowQuality > 0) 1 else 0)
        addConfig("realistic_shadows_on_plants", (shadowQuality - 1).coerceIn(0, 2))
        addConfig("shadowmap_quality", shadowmapQuality)
        addConfig("max_framerate", maxHz)
        addConfig("postfx_dof", 0)

        addMod("dorvaza.screen-hdr", "enabled", false)

        // A null framebufferFormat turns the mod off and adds no format or dithering entries, so
        // those settings are neither matched nor changed.
        val enableFramebuffer = framebufferFormat != null
        addMod("builtin.framebuffer-format", "enabled", enableFramebuffer)
        if (framebufferFormat != null) {
            addMod("builtin.framebuffer-format", "format", framebufferFormat)
            addMod("builtin.framebuffer-format", "dithering", false)
        }
        addMod("builtin.gamma-restore", "enabled", gammaRestore)

        addMod("dorvaza.wind", "enabled", enableWind)
        addMod("dorvaza.dynamic-clouds", "enabled", dynamicClouds)
        addMod("builtin.character-shadows", "enabled", characterShadows)
        // These mods are enabled in every preset; depth-precision also gets its format on the next
        // line, after its enabled entry.
        for (name in listOf("builtin.shader-compatibility", "builtin.shadow-restore", "builtin.memory-fixes", "builtin.gpu-resource-leak-fixes", "builtin.performance-fixes", "builtin.depth-precision", "builtin.tree-lod-dither")) addMod(name, "enabled", true)
        addMod("builtin.depth-precision", "format", "d24s8")

        // HDR Postfx restore
        if (!enableHdr) addConfig("postfx_hdr", 0)
        // postfx_hdr is forced to 0 only when HDR is off; with HDR on the key is not listed, so
        // matching ignores it and applying leaves its current value in place.
        addMod("dorvaza.postfx-restore", "enabled", enableHdr)
        if (enableHdr) {
            addMod("dorvaza.postfx-restore", "high-quality-hdr", true)
            addMod("dorvaza.postfx-restore", "half-float", true)
            addMod("dorvaza.postfx-restore", "hdr-sky", true)
        }

        // Shadow fixes
        addMod("builtin.shadow-fixes", "enabled", !shadowDepthTextures)
        // Shadow fixes and shadow depth textures are always set opposite to each other.
        addMod("builtin.shadow-depth-texture", "enabled", shadowDepthTextures)

        // Temporal Anti-Aliasing
        addMod("dorvaza.taa", "enabled", taaScale != null)
        // taaScale both enables TAA and sets its render scale; only ultra passes a value.
        if (taaScale != null) {
            addMod("dorvaza.taa", "render-scale", taaScale)
            addMod("dorvaza.taa", "reactive", true)
            addMod("dorvaza.taa", "jitter", true)
        }

        // Without ASTC support every preset writes auto, so the presets then differ on textures
        // only by size and the two flags.
        addTexture("format", if (hasAstc) astcFormat else "auto")
        addTexture("maxSize", maxImageSize)
        addTexture("exceptionSize", exceptionSize.id)
        addTexture("biggerTextures", biggerTextures)
        addTexture("uncompressedFonts", uncompressedFonts)

        return GraphicsPreset(id, mods, if (enableHdr) "postfx" else null)
    }

    /**
     * Returns the id of the first preset whose changes all match the saved config, texture
     * settings and mod state, or null when none does; matchesChange re-reads the mod state for
     * each mod entry.
     */
    fun findMatchingPreset(presets: List<GraphicsPreset>): String? {
        val config = backend.loadConfig().entries.associate { it.key to it.value }
        val textureSettings = settingsStore.loadSettings()
        val mods = modManager
        val installedModIds = mods.getAllMods().keys

        return presets.firstOrNull { preset ->
            preset.changes.all { change ->
                matchesChange(change, config, textureSettings, mods, installedModIds)
            }
        }?.id
    }

    /**
     * Decides one change. Mod entries for mods that are not installed count as matching, and so do
     * setting entries for installed but inactive mods, so a missing mod never stops a preset from
     * matching. Enabled entries compare membership in the active set with the stored true or
     * false.
     */
    private fun matchesChange(
        change: PresetChange,
        config: Map<String, String?>,
        textureSettings: TextureSettings,
        mods: ModManager,
        installedModIds: Set<String>,
    ): Boolean = when (change.kind) {
        "config" -> valuesMatch(config[change.key], change.value)
        "mod" -> {
            // Skip mods not installed
            val isInstalled = change.target in installedModIds
            if (!isInstalled) true
            else if (change.key == "enabled") {
                ModManager.activeModIds(mods.loadState()).contains(change.target) == change.value.toBoolean()
            } else {
                val active = ModManager.activeModIds(mods.loadState())
                if (change.target !in active) true
                else valuesMatch(mods.getModSettings(change.target)[change.key], change.value)
            }
        }
        else -> {
            // Texture entries compare against the current texture settings. The two flag keys are
            // read through the LaunchPatch entry with the same key. A key with no source, or a
            // patch state of null, yields null, which valuesMatch treats as a mismatch.
            val actual = when (change.key) {
                "format" -> textureSettings.format
                "maxSize" -> textureSettings.maxSize.toString()
                "exceptionSize" -> textureSettings.exceptionSize.id
                "uncompressedFonts", "biggerTextures" -> {
                    val patch = LaunchPatch.entries.find { it.key == change.key }
                    patch?.let { backend.isLaunchPatchEnabled(it)?.toString() }
                }
                else -> null
            }
            valuesMatch(actual, change.value)
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun applyPreset(presetName: String) {
        // Presets are rebuilt here, so the applied values reflect the device probes at the moment
        // of the call; an unknown name throws IllegalArgumentException before anything is written.
        val preset = getPresets().find { it.id == presetName }
            ?: throw IllegalArgumentException("unknown graphics preset '$presetName'")

        val changes = preset.changes

        // Config section
        val configValues = changes.filter { it.kind == "config" }.associate { it.key to it.value }
        // Config entries are written in one batch and saved before any mod or texture change.
        backend.config.setValues(configValues)
        backend.saveConfig()

        // Mod section (skip uninstalled mods)
        val mods = modManager
        val installedModIds = mods.getAllMods().keys
        // Only installed mods are touched. sortedBy on a Boolean puts false first, so setting
        // changes are written before any enable or disable toggle; the sort is stable, so each
        // group keeps buildPreset's order.
        for (change in changes.filter { it.kind == "mod" && it.target in installedModIds }.sortedBy { it.key == "enabled" }) {
            if (change.key == "enabled") {
                val wanted = change.value.toBoolean()
                val active = ModManager.activeModIds(mods.loadState())
                // A toggle happens only when the mod's active state differs from the wanted one;
                // the required and enable sets from the matching preview are passed on to
                // applyModChange.
                if ((change.target in active) != wanted) {
                    val preview = if (wanted) mods.previewEnable(change.target) else mods.previewDisable(change.target)
                    mods.applyModChange(change.target, wanted, required = preview.required.toSet(), enable = preview.enable.toSet())
                }
            } else {
                // A setting change merges one key into the mod's existing settings and replaces
                // only that key; it is written even when the mod is inactive.
                mods.updateSettings(change.target, mods.getModSettings(change.target) + mapOf(change.key to change.value))
            }
        }

        // Texture section
        val currentTextures = settingsStore.loadSettings()
        val textureChanges = changes.filter { it.kind == "texture" }.associate { it.key to it.value }
        // Texture values absent from the preset keep their current values; exceptionSize is mapped
        // back from its id and stays unchanged when no id matches.
        backend.applyTextureSettings(
            currentTextures.copy(
                format = textureChanges["format"] ?: currentTextures.format,
                maxSize = textureChanges["maxSize"]?.toInt() ?: currentTextures.maxSize,
                exceptionSize = ExceptionSize.values().find { it.id == textureChanges["exceptionSize"] } ?: currentTextures.exceptionSize,
            )
        )
        // The two texture flags go to setLaunchPatch instead of into the copied texture settings.
        for (key in listOf("biggerTextures", "uncompressedFonts")) {
            textureChanges[key]?.let { backend.setLaunchPatch(key, it.toBoolean()) }
        }
    }

    companion object {
        /** Set when the page asked for storage access. */
        @Volatile
        var accessRequested = false

        /** Set when the user put off choosing the game folder; the page then stops asking. */
        @Volatile
        var folderDeferred = false

        // Numeric values compare by value, anything else as trimmed text.
        private fun valuesMatch(actual: String?, expected: String): Boolean {
            // Actual values are trimmed but expected ones are not. When both parse as numbers they
            // compare by value, so 1.0 matches 1 and 0.50 matches 0.5, while true matches only the
            // text true. A missing actual value never matches.
            if (actual == null) return false
            val d1 = actual.trim().toBigDecimalOrNull()
            val d2 = expected.toBigDecimalOrNull()
            return if (d1 != null && d2 != null) {
                d1.compareTo(d2) == 0
            } else {
                actual.trim() == expected
            }
        }
    }
}
