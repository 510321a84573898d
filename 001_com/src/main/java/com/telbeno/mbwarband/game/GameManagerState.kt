/*
 * Bundles modules, language settings, launch patches, input and touch mappings, diagnostics,
 * storage access and patch findings into one immutable value, so any change means building a new
 * instance.
 */
package com.telbeno.mbwarband.game

/**
 * No field has a default, so each constructor call passes all 25 and copy() changes single fields;
 * only cacheRoot, languagePack, suggestedPatch and mobilePatchResult may be null.
 */
data class GameManagerState(
    val cacheRoot: String?,
    val modules: List<InstalledGameModule>,
    val gameLanguage: String,
    val gameLanguageAutomatic: Boolean,
    val availableLanguages: List<String>,
    val launchPatches: Map<String, Boolean>,
    val gamepadTextures: GamepadTextureState,
    val gameConfig: GameConfigState,
    val input: InputConfigurationState,
    val gamepad: GamepadMap,
    val keyboardMouse: KeyboardMouseMap,
    val touchControls: TouchControlsLayout,
    val customOrders: List<CustomOrder>,
    val diagnostics: DeviceDiagnostics,
    val refreshRate: Int,
    val storage: StorageAccess,
    val languagePack: LocalizationFinding?,
    val suggestedPatch: ModulePatch?,
    val renderResolution: RenderResolution,
    val launcherLanguages: List<LauncherLanguage>,
    val gameLanguageTranslated: Boolean,
    val aiGameMarks: Map<String, Int>,
    val aiLauncherMarks: Map<String, Int>,
    val mobilePatchOffered: Boolean,
    val mobilePatchResult: PatchResult?,
)
