/*
 * Serves the game manager page. It scans the game folder into a cached module and language
 * catalog, and it validates and stores launcher, control, storage and font choices, mostly in the
 * "game_manager" preferences. `moduleState` holds the scan until a member sets `cachedModuleState`
 * to null or the stored "module.selected" value changes. Every rescan also starts game-data
 * recognition again through `GameFolderIndex.refresh`. Most setters check all their input before
 * opening a preferences editor, so bad input throws and nothing is written; they then return a
 * freshly built `currentState()`. Texture jobs and module jobs are handed to helper objects, with
 * `buildLaunchInfo` describing what the game would be started with.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.view.Display
import app.diagnostics.FileStore
import app.bridge.ModuleMods
import app.collect.scanModPackages
import java.io.File
import java.util.Locale
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The game service behind the "GameManager" page: the game folder and its modules, the launcher
 * settings, the game's config file and the controls. Settings live in the "game_manager"
 * preferences; every setter returns the new [currentState].
 */
class GameManager(context: Context) {
    /**
     * Keeps the application context when there is one, so the manager holds no Activity; it falls
     * back to the given context when `applicationContext` is null.
     */
    val context: Context = context.applicationContext ?: context

    /**
     * A getter, so every access fetches the preferences from the context again instead of holding
     * one instance.
     */
    private val prefs get() = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE)

    /** The game's rgl_config.txt; [config] and [saveConfig] stage and write preset values. */
    val gameConfig = openGameConfig(this.context)
    /**
     * Another name for `gameConfig`, the same object.
     */
    val config get() = gameConfig

    fun loadConfig(): GameConfigState = gameConfig.read()

    fun saveConfig() = gameConfig.save()

    /** The game folder and its modules, read once and dropped when they change or another GameManager stores another module choice. */
    @Volatile
    var cachedModuleState: GameManagerCatalog? = null
    /**
     * The "module.selected" value that `cachedModuleState` was built with; the getter compares it
     * with the stored value to spot a choice written by another instance.
     */
    @Volatile
    private var cachedSelection: String? = null

    /**
     * Returns the cached catalog only while the stored selection still equals `cachedSelection`,
     * and otherwise scans and caches again. For example, if another GameManager stores "mymod"
     * while this cache was built for "native", the next read rescans.
     */
    val moduleState: GameManagerCatalog
        get() = cachedModuleState?.takeIf { cachedSelection == prefs.getString("module.selected", null) }
            ?: scanGameFolder().also { cachedModuleState = it }

    /**
     * Finds an entry by name, ignoring case, so "Modules" also matches "modules". Returns null
     * when `dir` is null or cannot be listed, and the first match in listing order when several
     * match.
     */
    private fun child(dir: File?, name: String): File? =
        dir?.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) }

    private fun scanGameFolder(): GameManagerCatalog {
        // A failure to resolve the folder, or a path that is not a directory, becomes a null root,
        // and the scan then finds no modules and only the "en" language.
        val root = runCatching { GameStorage.resolveGameFolder(context) }.getOrNull()?.takeIf { it.isDirectory }
        // Records the selection this scan is based on before the catalog is cached, which is what
        // `moduleState` compares against later.
        val selected = prefs.getString("module.selected", null).also { cachedSelection = it }
        // Modules are the folders under patch/Modules that contain a module.ini (names matched
        // case-insensitively), sorted by lowercase name.
        val dirs = child(child(root, "patch"), "Modules")?.listFiles()
            ?.filter { it.isDirectory && child(it, "module.ini") != null }
            ?.sortedBy { it.name.lowercase(Locale.ROOT) }.orEmpty()
        // Module ids are the lowercased folder names, so folders differing only in case share an
        // id.
        val ids = dirs.map { it.name.lowercase(Locale.ROOT) }
        // Without a valid choice, Native is played, else the first module found.
        val active = selected?.takeIf { it in ids } ?: "native".takeIf { it in ids } ?: ids.firstOrNull()
        val modules = dirs.map { dir ->
            val id = dir.name.lowercase(Locale.ROOT)
            // Exactly one module is marked active, the one whose id equals `active`. A failing
            // language listing leaves that module with an empty list instead of aborting the scan.
            InstalledGameModule(id, dir.name, "module", id == active, null,
                runCatching { ModuleDataLoader.listAvailableLanguages(dir) }.getOrDefault(emptyList()),
                dir.canonicalPath, dir.name, null, emptyList(), emptyList())
        }.sortedWith(SortComparator(4))
        // The folder names under the root's own languages folder, lowercased, keeping listing
        // order in a LinkedHashSet.
        val rootLanguages = child(root, "languages")?.listFiles()?.filter { it.isDirectory }
            ?.mapTo(LinkedHashSet()) { it.name.lowercase(Locale.ROOT) } ?: LinkedHashSet()
        // Game languages are the folders of main/languages and patch/languages, and English.
        val gameLanguages = listOf("main", "patch").flatMap { part ->
            child(child(root, part), "languages")?.listFiles()?.filter { it.isDirectory }?.map { it.name.lowercase(Locale.ROOT) }.orEmpty()
        }
        // Example: main/languages holds "DE" and patch/languages holds "de" and "en". This gives
        // ["en", "de", "de", "en"], which is filtered by the code pattern, deduplicated to ["en",
        // "de"], sorted to ["de", "en"] and then reordered by `SortComparator(5)`.
        val available = (listOf("en") + gameLanguages).filter { LanguageRegistry.languageCodePattern.matches(it) }
            .distinct().sorted().sortedWith(SortComparator(5))
        // What the folder holds is recognized again whenever it is read again.
        GameFolderIndex.refresh(context, root, true)
        // The gamepad texture map is left empty here, so `currentState` reports that no gamepad
        // textures were found.
        return GameManagerCatalog(root, ArrayList(modules), rootLanguages, available, LinkedHashMap())
    }

    /**
     * The active module's folder from its canonical path, or null when no module is active.
     */
    fun getSelectedModuleDir(): File? = moduleState.modules.firstOrNull { it.active }?.let { File(it.canonicalPath) }

    /**
     * Throws IllegalArgumentException for an unknown id; the module jobs below call it first to
     * validate their argument.
     */
    fun findModule(moduleId: String): InstalledGameModule =
        moduleState.modules.firstOrNull { it.id == moduleId } ?: throw IllegalArgumentException("unknown module '$moduleId'")

    /**
     * Validates the id before storing it, so an unknown id leaves the old choice in place.
     */
    fun selectModule(moduleId: String): GameManagerState {
        findModule(moduleId)
        prefs.edit().putString("module.selected", moduleId).apply()
        // Drops the cache so the next read rescans and marks the new module active.
        cachedModuleState = null
        return currentState()
    }

    /** The modules a change for "the selected module" applies to. */
    fun selectedModules(modules: List<InstalledGameModule>): List<InstalledGameModule> = modules.filter { it.active }

    /**
     * Matches the folder name ignoring case, unlike `selectModule`, which needs the exact
     * lowercase id; returns false when no module matches.
     */
    fun selectModuleByName(name: String): Boolean {
        val module = moduleState.modules.firstOrNull { it.moduleName.equals(name, ignoreCase = true) } ?: return false
        selectModule(module.id)
        return true
    }

    /**
     * Fallback order: the stored language if the current scan still offers it, then the device
     * language, then "en". Example: a stored "fr" whose folder was removed, on a German device
     * with "de" available, yields "de".
     */
    fun getGameLanguage(): String = prefs.getString("game.language", null)?.takeIf { it in moduleState.availableLanguages }
        ?: Locale.getDefault().language.takeIf { it in moduleState.availableLanguages } ?: "en"

    fun setGameLanguage(language: String): GameManagerState {
        // An empty choice goes back to the device language.
        if (language.isEmpty()) prefs.edit().remove("game.language").apply()
        else {
            // Only a language offered by the current scan can be stored; `getGameLanguage` checks
            // again on every read.
            require(language in moduleState.availableLanguages) { "unknown game language '$language'" }
            prefs.edit().putString("game.language", language).apply()
        }
        return currentState()
    }

    /**
     * The mode is looked up by its `id`, but its `key` is what gets stored.
     */
    fun setControlMode(mode: String): GameManagerState {
        val inputMode = InputMode.entries.firstOrNull { it.id == mode } ?: throw IllegalArgumentException("unknown control mode '$mode'")
        prefs.edit().putString("input.control_mode", inputMode.key).apply()
        return currentState()
    }

    fun setRenderScale(percent: Int): GameManagerState {
        // The stored percent also sets `renderResolution` in `currentState`: 50 on a 1920×1080
        // display gives 960×540.
        require(percent in 25..100) { "render scale must be between 25 and 100" }
        prefs.edit().putInt("render.scale", percent).apply()
        return currentState()
    }

    /**
     * Reads the patch's preference key, with false when unset.
     */
    fun isLaunchPatchEnabled(patch: LaunchPatch): Boolean? = prefs.getBoolean(patch.pref, false)

    /**
     * Uses `commit()` rather than `apply()`, so a failed write throws before any save data is
     * moved.
     */
    fun setLaunchPatch(key: String, enabled: Boolean) {
        val patch = LaunchPatch.entries.firstOrNull { it.key == key } ?: throw IllegalArgumentException("unknown launch patch '$key'")
        if (!prefs.edit().putBoolean(patch.pref, enabled).commit()) throw IllegalStateException("could not save $key")
        // Moving the saves into the game folder happens when the option is switched on.
        if (patch == LaunchPatch.EXTERNAL_SAVEDATA && enabled) GameStorage.relinkSavedata(context)
    }

    /**
     * The same as `setLaunchPatch`, then returns the rebuilt page state.
     */
    fun setLaunchPatchEnabled(patch: String, enabled: Boolean): GameManagerState {
        setLaunchPatch(patch, enabled)
        return currentState()
    }

    /**
     * Writes through the `textures` cache declared below; the property is set at construction,
     * before any member can be called.
     */
    fun applyTextureSettings(settings: TextureSettings) = textures.saveSettings(settings)

    /** The texture cache of the game folder; its jobs run on the selected module's launch configuration. */
    val textures = TextureCache(this.context)

    /**
     * Passes the recognizer's latest result and library report, read at call time.
     */
    fun textureState(): TextureState =
        textures.textureState(GameRecognitionState(false, GameDataRecognizer.lastResult, GameDataRecognizer.libraryReport))

    fun setTextureSettings(settings: TextureSettings): TextureState {
        applyTextureSettings(settings)
        return textureState()
    }

    /**
     * Each texture job gets a launch configuration built for the current game language with a
     * trust level of 1, then returns the texture state read again.
     */
    fun analyzeTextures(): TextureState {
        textures.analyzeTextures(buildLaunchInfo(this, getGameLanguage(), 1))
        return textureState()
    }

    fun buildTextureCache(): TextureState {
        textures.buildTextureCache(buildLaunchInfo(this, getGameLanguage(), 1))
        return textureState()
    }

    fun checkTextureCache(): TextureState {
        textures.checkTextureCache(buildLaunchInfo(this, getGameLanguage(), 1))
        return textureState()
    }

    fun clearTextureCache(): TextureState {
        textures.clearTextureCache(buildLaunchInfo(this, getGameLanguage(), 1))
        return textureState()
    }

    /**
     * Resets the game config, then returns the whole page state rebuilt.
     */
    fun resetGameConfig(): GameManagerState {
        gameConfig.reset()
        return currentState()
    }

    /**
     * The extra control entries from `KeyBindingCatalog`; they are passed to each control loader
     * so the control lists include them.
     */
    private fun extraActions() = KeyBindingCatalog.buildControlEntries(context)

    fun setGamepadMapping(buttons: Map<String, Int>, sticks: GamepadSticks): GameManagerState {
        // Known actions, keyed by action name, with their default buttons.
        val functions = GamepadControls.loadControlEntries(context, extraActions()).associateBy { it.action }
        require(sticks.lookSensitivity in GamepadControls.lookSensitivityRange) { "look sensitivity out of range" }
        require(sticks.deadZone in GamepadControls.deadZoneRange) { "dead zone out of range" }
        // Every entry is checked before the editor opens, so one unknown action or negative button
        // leaves all stored mappings unchanged.
        for ((action, button) in buttons) {
            require(action in functions) { "unknown control action '$action'" }
            require(button >= 0) { "invalid button for '$action'" }
        }
        val edit = prefs.edit()
        for ((action, button) in buttons) {
            // A button equal to the default is not stored, so later default changes apply.
            if (button == functions.getValue(action).defaultButton) edit.remove("input.gamepad.function.$action")
            else edit.putInt("input.gamepad.function.$action", button)
        }
        edit.putBoolean("input.gamepad.sticks.swap", sticks.swap)
            .putBoolean("input.gamepad.sticks.invertLook", sticks.invertLook)
            .putInt("input.gamepad.sticks.lookSensitivity", sticks.lookSensitivity)
            .putInt("input.gamepad.sticks.deadZone", sticks.deadZone).apply()
        return currentState()
    }

    /**
     * Checks the sensitivity and every action and code in both maps before any write.
     */
    fun setKeyboardMouseMapping(inputs: Map<String, Int>, alternates: Map<String, Int>, mouse: MouseSettings): GameManagerState {
        val functions = KeyboardMouseConfig.load(context, extraActions()).functions.associateBy { it.action }
        require(mouse.sensitivity in KeyboardMouseConfig.sensitivityRange) { "mouse sensitivity out of range" }
        for ((action, code) in inputs + alternates) {
            require(action in functions) { "unknown control action '$action'" }
            require(code >= 0) { "invalid input for '$action'" }
        }
        val edit = prefs.edit()
        for ((action, code) in inputs) {
            // Primary codes equal to the action's default button, and alternates equal to its
            // default alternate, are removed rather than stored.
            if (code == functions.getValue(action).defaultButton) edit.remove("input.keyboard.function.$action")
            else edit.putInt("input.keyboard.function.$action", code)
        }
        for ((action, code) in alternates) {
            if (code == functions.getValue(action).defaultAlternate) edit.remove("input.keyboard.alternate.$action")
            else edit.putInt("input.keyboard.alternate.$action", code)
        }
        edit.putInt("input.keyboard.mouse.sensitivity", mouse.sensitivity)
            .putBoolean("input.keyboard.mouse.invertY", mouse.invertY).apply()
        return currentState()
    }

    /**
     * `with(TouchLayoutLoader)` brings the loader's ranges, theme list and editor extension
     * functions into scope; the block's last expression is the result.
     */
    fun setTouchControls(controls: List<TouchControl>, settings: TouchControlSettings): GameManagerState = with(TouchLayoutLoader) {
        for (control in controls) {
            // Positions are percents of the screen, so x and y must lie in 0..100.
            require(control.x in 0..100 && control.y in 0..100) { "touch control '${control.id}' is off the screen" }
            require(control.size in buttonSizeRange) { "touch control '${control.id}' has an invalid size" }
        }
        // One combined check: any setting outside its range, or a theme not in the loader's list,
        // rejects the whole call before anything is written.
        require(settings.lookSensitivity in lookSensitivityRange && settings.aimSensitivity in aimShareRange &&
            settings.stickSize in stickSizeRange && settings.stickX in 0..100 && settings.stickY in 0..100 &&
            settings.mapSpeed in mapSpeedRange && settings.fastTravelSpeed in fastTravelSpeedRange &&
            settings.opacity in opacityRange && settings.brightness in brightnessRange && settings.theme in themes
        ) { "invalid touch control settings" }
        val edit = prefs.edit()
        for (control in controls) {
            // Each control's keys share the prefix "input.touchControls.button.<id>.".
            val prefix = "input.touchControls.button.${control.id}."
            // The loader's `putInt` extension takes the prefix, the field name, the value and the
            // control's default for that field.
            edit.putInt(prefix, "x", control.x, control.defaultX)
            edit.putInt(prefix, "y", control.y, control.defaultY)
            edit.putInt(prefix, "size", control.size, control.defaultSize)
            edit.putBoolean("${prefix}shown", control.shown)
                .putBoolean("${prefix}alwaysShown", control.always)
                .putBoolean("${prefix}toggle", control.toggle)
            // An action is stored only for assignable controls.
            if (control.assignable) edit.putString("${prefix}action", control.assignedAction)
            if (control.id.isModControl(control.assignable)) edit.putString("${prefix}label", control.customLabel)
        }
        val key = "input.touchControls."
        edit.putInt("${key}lookSensitivity", settings.lookSensitivity)
            .putBoolean("${key}invertLook", settings.invertLook)
            .putInt("${key}aimShare", settings.aimSensitivity)
            .putBoolean("${key}attackInversion", settings.invertAttackX)
            .putBoolean("${key}holdToAim", settings.holdToAim)
            .putBoolean("${key}twoFingerAttack", settings.twoFingerAttack)
            .putBoolean("${key}directionalShield", settings.directionalShield)
            .putInt("${key}stickSize", settings.stickSize)
            .putBoolean("${key}fixedStick", settings.fixedStick)
            .putInt("${key}stickX", settings.stickX)
            .putInt("${key}stickY", settings.stickY)
            .putInt("${key}mapSpeed", settings.mapSpeed)
            .putInt("${key}fastTravelSpeed", settings.fastTravelSpeed)
            .putBoolean("${key}characterView", settings.characterView)
            .putBoolean("${key}touchAssist", settings.touchAssist)
            .putBoolean("${key}attackPad", settings.attackPad)
            .putInt("${key}opacity", settings.opacity)
            .putInt("${key}brightness", settings.brightness)
            .putString("${key}theme", settings.theme).apply()
        // As the last expression of the `with` block, this state is what the function returns.
        currentState()
    }

    fun setTouchLayout(buttons: List<TouchButtonLayout>): GameManagerState {
        // Only names from the default touch button list are accepted.
        val names = InputPreferences.defaultTouchButtons.map { it.name }
        for (button in buttons) {
            require(button.name in names) { "unknown touch button '${button.name}'" }
            // Positions must lie in 0..100 and sizes in 4..20; the check covers every button
            // before any write.
            require(button.x in 0..100 && button.y in 0..100 && button.size in 4..20) { "invalid layout for '${button.name}'" }
        }
        val edit = prefs.edit()
        for (button in buttons) edit.putInt("input.touch.${button.name}.keyCode", button.keyCode).putInt("input.touch.${button.name}.x", button.x)
            .putInt("input.touch.${button.name}.y", button.y).putInt("input.touch.${button.name}.size", button.size)
        edit.apply()
        return currentState()
    }

    fun setCustomOrders(orders: List<CustomOrder>): GameManagerState {
        // Allows at most eight orders, each in a different slot; a duplicate slot is rejected with
        // the same message.
        require(orders.size <= 8 && orders.distinctBy { it.slot }.size == orders.size) { "too many custom orders" }
        orders.firstOrNull { !OrderPresets.isValidOrder(it) }?.let { throw IllegalArgumentException("invalid custom order '${it.name}'") }
        // All orders are written together as a single JSON string, replacing any stored before.
        prefs.edit().putString("input.customOrders", OrderPresets.writeCustomOrders(orders).toString()).apply()
        return currentState()
    }

    fun addCustomKey(input: String): GameManagerState {
        // Throws IllegalArgumentException for a name that is no key.
        val name = KeyBindingCatalog.keyCodeName(input, KeyBindingCatalog.loadCustomKeyAliases(context))
        val keys = prefs.getStringSet("input.customKeys", emptySet()).orEmpty()
        // A new set is built instead of changing the one returned by `getStringSet`, and an
        // already stored name collapses into the set.
        prefs.edit().putStringSet("input.customKeys", keys + name).apply()
        return currentState()
    }

    fun chooseGameFolder(kind: String): GameManagerState {
        // Unknown storage keys throw before anything is saved.
        val storageKind = StorageKind.entries.firstOrNull { it.storageKey == kind } ?: throw IllegalArgumentException("unknown storage '$kind'")
        // A custom folder is chosen through the folder picker, which stores its path.
        if (storageKind == StorageKind.CUSTOM) requireNotNull(prefs.getString("storage.custom_path", null)) { "pick a folder first" }
        // Passes no path and no tree URI; only `importFrom` supplies those.
        GameStorage.saveStorageLocation(context, storageKind, null, null)
        // Clears the deferral, so `storageAccess` reports the folder as needed again if it turns
        // out to be unusable.
        StorageConfig.folderDeferred = false
        cachedModuleState = null
        return currentState()
    }

    /**
     * Keeps a picked document tree as the custom game folder. The storage provider names a tree
     * "<volume>:<path>", where "primary" is the shared storage and other volumes are under /storage.
     */
    fun importFrom(uri: Uri): GameManagerState {
        // Splits only at the first colon. "primary:Games/Warband" gives the volume "primary" and
        // the path "Games/Warband", and an id with no colon gives an empty path.
        val (volume, path) = DocumentsContract.getTreeDocumentId(uri).split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        // Example: the volume "primary" resolves under the shared storage directory, and any other
        // volume name resolves to /storage/<volume>.
        val base = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
        // The path is stored together with the tree URI.
        GameStorage.saveStorageLocation(context, StorageKind.CUSTOM, File(base, path).path, uri)
        cachedModuleState = null
        return currentState()
    }

    fun resetGameFolder(): GameManagerState {
        // Gives up the stored tree's read and write grant; a failure there is ignored so the reset
        // still goes on.
        prefs.getString("storage.custom_tree", null)?.let { tree ->
            runCatching {
                context.contentResolver.releasePersistableUriPermission(Uri.parse(tree),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }
        // Removing the kind, path and tree leaves no storage chosen, so `storageAccess` reports
        // one as needed.
        prefs.edit().remove("storage.kind").remove("storage.custom_path").remove("storage.custom_tree").apply()
        StorageConfig.folderDeferred = false
        cachedModuleState = null
        return currentState()
    }

    /** Moves game folders found at the top of the game folder into main/ or patch/, where the game looks. */
    fun arrangeGameFolder(): GameManagerState {
        // Unlike `scanGameFolder`, a failure to resolve the folder is not caught and throws.
        val root = GameStorage.resolveGameFolder(context)
        for (folder in GameStorage.listModuleFolders(root)) {
            // Each folder's lowercase name must be a key of `GameStorage.moduleFolders`, which
            // names the part ("main" or "patch") it moves into; `getValue` throws otherwise.
            val part = GameStorage.moduleFolders.getValue(folder.name.lowercase(Locale.ROOT))
            // Reuses a part folder of any letter case, or names a new one under the root.
            val partDir = child(root, part) ?: File(root, part)
            // An existing folder is merged into.
            GameStorage.moveFiles(folder, child(partDir, folder.name) ?: File(partDir, folder.name))
        }
        cachedModuleState = null
        return currentState()
    }

    fun addLanguage(code: String, name: String, copyBase: Boolean): GameManagerState {
        // A patch folder is passed only when `copyBase` is true.
        val patch = if (copyBase) GameStorage.resolveGameFolder(context).let { child(it, "patch") ?: File(it, "patch") } else null
        LanguageRegistry.writeLanguage(context, code, name, true, patch)
        cachedModuleState = null
        return currentState()
    }

    /**
     * The default display, or null when no display manager is available.
     */
    private fun display(): Display? =
        context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)

    private fun storageAccess(): StorageAccess {
        val kind = GameStorage.getStorageKind(context)
        val root = runCatching { GameStorage.resolveGameFolder(context) }.getOrNull()
        // Access is granted only when a folder resolves and storage is accessible; every other
        // flag requires this.
        val granted = root != null && GameStorage.isStorageAccessible(context)
        // `root!!` cannot fail here, because `granted` is true only with a non-null root.
        val detected = granted && GameStorage.isGameRoot(root!!)
        return StorageAccess(
            granted = granted,
            dataFound = granted && GameStorage.isGameInstalled(context),
            dataDetected = detected,
            // Game folders left at the top, as a PC install has them, wait for arrangeGameFolder.
            pcSetup = granted && GameStorage.listModuleFolders(root!!).isNotEmpty(),
            choice = kind?.storageKey,
            root = root?.path,
            needed = (kind == null || !granted) && !StorageConfig.folderDeferred,
        )
    }

    /** By language, how many AI translations carry a mark ("AI", "AI - local model"); for the launcher, those that took in its texts. */
    private fun aiMarks(launcher: Boolean): Map<String, Int> =
        File(context.filesDir, "localization/ai").listFiles().orEmpty().flatMap { it.listFiles().orEmpty().filter { file -> file.name.endsWith(".json") } }
            .filter { GameStorage.readStats(it).let { stats -> stats.mark != null && (stats.launcher || !launcher) } }
            .groupingBy { it.nameWithoutExtension }.eachCount()

    /**
     * Built anew on each call from the cached catalog, the preferences, the display and the
     * recognizer, so it reflects any write made just before.
     */
    fun currentState(): GameManagerState {
        val catalog = moduleState
        val selected = catalog.modules.firstOrNull { it.active }
        val extra = extraActions()
        val display = display()
        // Defaults to 100 percent when no scale is stored.
        val percent = prefs.getInt("render.scale", 100)
        // Without a display, width and height are 0, and the render resolution becomes 0×0.
        val width = display?.mode?.physicalWidth ?: 0
        val height = display?.mode?.physicalHeight ?: 0
        val language = getGameLanguage()
        // May be null, in which case the GL fields are null and the extension and probe lists are
        // empty.
        val gl = GlInfo.current()
        // A null launch-patch value counts as false. Diagnostics list all the device's ABIs and,
        // separately, only "arm64-v8a" and "armeabi-v7a". The refresh rate is rounded and is 60
        // without a display.
        return GameManagerState(
            cacheRoot = catalog.cacheRoot?.path,
            modules = catalog.modules,
            gameLanguage = language,
            gameLanguageAutomatic = !prefs.contains("game.language"),
            availableLanguages = catalog.availableLanguages,
            launchPatches = LaunchPatch.entries.associate { it.key to (isLaunchPatchEnabled(it) ?: false) },
            gamepadTextures = GamepadTextureState(catalog.gamepadTextures.isNotEmpty(),
                catalog.gamepadTextures.values.firstOrNull(), ArrayList()),
            gameConfig = gameConfig.toConfigState(),
            input = InputPreferences.loadInputConfiguration(context),
            gamepad = GamepadControls.loadSettings(context, extra),
            keyboardMouse = KeyboardMouseConfig.load(context, extra),
            touchControls = TouchLayoutLoader.loadTouchLayout(context, extra),
            customOrders = OrderPresets.loadCustomOrders(context),
            diagnostics = DeviceDiagnostics(Build.SUPPORTED_ABIS.toList(),
                Build.SUPPORTED_ABIS.filter { it == "arm64-v8a" || it == "armeabi-v7a" },
                Build.MANUFACTURER, Build.HARDWARE, gl?.vendor, gl?.renderer, gl?.driver, gl?.version,
                gl?.extensions.orEmpty(), gl?.probes.orEmpty()),
            refreshRate = display?.refreshRate?.roundToInt() ?: 60,
            storage = storageAccess(),
            // The translation pack installed into the selected module.
            languagePack = selected?.let { moduleLocalization(it.id) }?.let { it.findEntry(it.listEntries()) },
            // The selected module's first patch that is marked for suggestion and can be applied.
            suggestedPatch = selected?.let { modulePatches(it.id) }
                ?.firstOrNull { it.patch.suggested && it.status == PatchStatus.AVAILABLE }?.patch,
            renderResolution = RenderResolution(percent, width * percent / 100, height * percent / 100),
            launcherLanguages = runCatching { LanguageRegistry.listLanguages(context) }.getOrDefault(emptyList()),
            gameLanguageTranslated = runCatching { LanguageRegistry.hasLauncherTranslation(context, language) }.getOrDefault(false),
            aiGameMarks = aiMarks(false),
            aiLauncherMarks = aiMarks(true),
            // PC game data that the mobile patch has not been applied to (GameDataRecognizer's "pc").
            mobilePatchOffered = GameDataRecognizer.lastResult?.bundle == "pc",
            mobilePatchResult = PatchInstaller.lastResult,
        )
    }

    // Module jobs: patches, localization fixes, fonts, module mods, the resource check, downloaded maps.

    fun modulePatches(moduleId: String): List<ModulePatchState> {
        // Validates the id, then pairs each patch found by the module's folder name with its
        // status in that folder.
        val module = findModule(moduleId)
        return PatchRegistry.findPatches(module.moduleName)
            .map { ModulePatchState(it, PatchRegistry.patchStatus(it, File(module.canonicalPath))) }
    }

    /**
     * Only a patch listed for this module's folder name can be applied; otherwise the call throws.
     */
    fun applyModulePatch(moduleId: String, patchId: String): List<ModulePatchState> {
        val module = findModule(moduleId)
        val patch = PatchRegistry.findPatches(module.moduleName).firstOrNull { it.patchId == patchId }
            ?: throw IllegalArgumentException("unknown patch '$patchId'")
        PatchRegistry.applyPatch(patch, File(module.canonicalPath))
        // The returned list shows the statuses after the patch was applied.
        return modulePatches(moduleId)
    }

    /** The localization of a module in the game language, with the fixes applied to it. */
    fun moduleLocalization(moduleId: String) = ModuleLocalization(this, moduleId)

    /**
     * Goes through `updateLocalization`, so the module list is read again afterwards.
     */
    fun applyModuleLocalization(moduleId: String, findingId: String): LocalizationReport =
        updateLocalization { moduleLocalization(moduleId).apply(findingId) }

    /** Runs a change to a module's language files; the module list is read again afterwards. */
    fun updateLocalization(change: () -> LocalizationReport): LocalizationReport =
        change().also { cachedModuleState = null }

    /**
     * A separate "module_fonts" preferences file, keyed "<lowercase module folder>.<game
     * language>".
     */
    private val fontPrefs get() = context.getSharedPreferences("module_fonts", Context.MODE_PRIVATE)

    fun moduleFonts(moduleId: String): ModuleFontChoice {
        val dir = File(findModule(moduleId).canonicalPath)
        val language = getGameLanguage()
        // Font data for the module in the current game language.
        val fonts = LanguageFontData(moduleState.cacheRoot, dir, language, false, null)
        val options = fonts.fontEntries().map { it.id }.toList()
        // A stored choice no longer among the options is treated as unset.
        val selected = fontPrefs.getString("${dir.name.lowercase(Locale.ROOT)}.$language", null)?.takeIf { it in options }
        // Without a valid stored font the choice is `AUTOMATIC`, reported together with the best
        // entry for this folder.
        return ModuleFontChoice(language, selected ?: ModuleFontChoice.AUTOMATIC, fonts.pickBestEntry(dir.name)?.id, options)
    }

    fun setModuleFont(moduleId: String, choice: String): ModuleFontChoice {
        val current = moduleFonts(moduleId)
        // Accepts `AUTOMATIC` or one of the current options; anything else throws before a write.
        require(choice == ModuleFontChoice.AUTOMATIC || choice in current.options) { "unknown font '$choice'" }
        val key = "${File(findModule(moduleId).canonicalPath).name.lowercase(Locale.ROOT)}.${current.language}"
        // Choosing `AUTOMATIC` removes the key, so the best entry applies again.
        if (choice == ModuleFontChoice.AUTOMATIC) fontPrefs.edit().remove(key).apply() else fontPrefs.edit().putString(key, choice).apply()
        return moduleFonts(moduleId)
    }

    /** Lets the engine mods in a module's mods folder load with it, or not; "module_mods" holds the choice. */
    fun setModuleModsAllowed(moduleId: String, allowed: Boolean): ModuleMods {
        // The choice is stored under the lowercase module folder name.
        val dir = File(findModule(moduleId).canonicalPath)
        GameStorage.getPreferences(context, "module_mods").edit().putBoolean(dir.name.lowercase(Locale.ROOT), allowed).apply()
        // Returns the module's mod packages scanned again after the change.
        return scanModPackages(context, dir)
    }

    /** The BRF check of the selected module; [ModuleResourceScanner.state] shows it while it runs. */
    val resourceCheck = ModuleResourceScanner()

    fun checkResources(): ResourceCheckState {
        // Throws IllegalStateException when no module is active.
        val dir = checkNotNull(getSelectedModuleDir()) { "no module" }
        val commonRes = LanguageFontData.resolvePath(moduleState.cacheRoot, "main", "CommonRes")
        // Names in main/CommonRes, lowercased for comparison; empty when the folder does not
        // resolve.
        val common = commonRes?.let(GameStorage::listNames).orEmpty().mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
        return resourceCheck.check(WarbandModule(dir, null, commonRes, common))
    }

    /** Maps the game downloads from multiplayer servers, in the maps folder of the game folder. */
    private fun mapsDirectory() = File(GameStorage.resolveGameFolder(context), "maps")

    /**
     * Only files count as maps, and the listing is sorted with `TieBreakComparator(0,
     * SortComparator(3))`.
     */
    fun readDownloadedMaps(): DownloadedMapsState {
        val directory = mapsDirectory()
        val maps = GameStorage.listChildren(directory).orEmpty().filter(GameStorage::isFileAt).map {
            DownloadedMap(it.name, it.nameWithoutExtension, GameStorage.lengthOf(it), GameStorage.lastModifiedOf(it), false)
        }.sortedWith(TieBreakComparator(0, SortComparator(3)))
        // Reports whether storage is inaccessible and whether the game process is running,
        // together with the maps.
        return DownloadedMapsState(directory.path, !GameStorage.isStorageAccessible(context), isGameProcessRunning(context), maps)
    }

    fun deleteDownloadedMap(id: String): DownloadedMapsState {
        // Refuses while the game runs, throwing IllegalStateException with the message
        // "mapsGameRunning".
        check(!isGameProcessRunning(context)) { "mapsGameRunning" }
        // The id must name a map from a fresh listing.
        val map = readDownloadedMaps().maps.firstOrNull { it.id == id } ?: throw IllegalArgumentException("unknown map '$id'")
        // A failed delete throws instead of returning an unchanged list.
        check(GameStorage.deleteFile(File(mapsDirectory(), map.id))) { "could not delete ${map.name}" }
        return readDownloadedMaps()
    }

    // The library's pack jobs, which MainActivity hands to ModuleManager; FileStore holds their bodies.

    fun installTranslationPack(path: String) = FileStore.install(path, this)

    /**
     * Removes the pack at `path` through `FileStore`.
     */
    fun removeTranslationPack(path: String) = FileStore.uninstall(path, this)

    /**
     * Applies the pack file through `FileStore`.
     */
    fun installMobilePatch(pack: File) = FileStore.applyPack(pack, this)

    companion object {
        fun saveAiSettings(context: Context, settings: AiTranslationSettings) = GameStorage.saveAiSettings(context, settings)

        /**
         * What the game is started with: the game folder, the selected module and the launcher
         * settings. The texture cache is built from the same folders the game reads.
         */
        fun buildLaunchInfo(store: GameManager, language: String, trustLevel: Int): GameLaunchConfiguration {
            // Both values come from `moduleState`, which may rescan if the stored selection
            // changed since the cache was built.
            val root = store.moduleState.cacheRoot
            val module = store.moduleState.modules.firstOrNull { it.active }
            val prefs = store.prefs
            // Launch patches are read straight from preferences, with false when unset. Texture
            // values merge the saved texture settings with two texture launch patches under their
            // preference keys. Library layers keep the keys of the installed index's "resource"
            // object for which `ResourceFunction(1, packs)` returns true, mapped to the path of
            // the file `ResourceFunction(context)` returns; without that object the list is empty.
            // TexturesHD is listed only when main/TexturesHD exists as a directory.
            return GameLaunchConfiguration(
                cacheRoot = root?.path,
                modulePath = module?.canonicalPath,
                moduleDirectory = module?.let { File(it.canonicalPath).name },
                gameLanguage = language,
                launchPatches = LaunchPatch.entries.associateTo(LinkedHashMap()) { it.key to prefs.getBoolean(it.pref, false) },
                resourcePacks = ArrayList(),
                baseModuleDirectory = module?.stacksOn,
                stackedOnBase = module?.stacksOn != null,
                // The texture settings and the texture launch patches, under the keys they are stored by.
                textureValues = store.textures.loadSettings().let { mapOf("format" to it.format, "max_size" to it.maxSize, "exception_size" to it.exceptionSize.key) } +
                    listOf(LaunchPatch.BIGGER_TEXTURES, LaunchPatch.UNCOMPRESSED_FONTS).associate { it.pref to prefs.getBoolean(it.pref, false) },
                localizationLayers = emptyList(),
                // The library's resource packs that are installed and switched on.
                libraryLayers = loadInstalledIndex(store.context).optJSONObject("resource")?.let { packs ->
                    packs.keys().asSequence().filter { ResourceFunction(1, packs)(it) == true }.map { (ResourceFunction(store.context)(it) as File).path }.toList()
                }.orEmpty(),
                resourceMappings = emptyMap(),
                texturesHd = listOfNotNull(store.child(store.child(root, "main"), "TexturesHD")?.takeIf { it.isDirectory }?.path),
                renderScale = prefs.getInt("render.scale", 100),
                multiplayerVersion = null,
            )
        }
    }

    // AI translation of module texts: one AiTranslator per module; TaskRunner kind 0 runs its LlmTranslator.

    fun translation(moduleId: String) =
        AiTranslator(context, findModule(moduleId), moduleLocalization(moduleId), GameStorage.resolveGameFolder(context))

    /**
     * Fields missing from the JSON come from the currently saved AI settings.
     */
    fun parseAiSettings(json: JSONObject) = AiTranslationSettings.fromJson(json, GameStorage.loadAiSettings(context))

    /**
     * Each call builds a new AiTranslator for the module and starts it.
     */
    fun startAiTranslation(moduleId: String, source: String, target: String, launcher: Boolean, untranslated: Boolean,
        settings: AiTranslationSettings) = translation(moduleId).start(source, target, launcher, untranslated, settings)

    /**
     * Stops the job for `target` through a newly built translator.
     */
    fun stopAiTranslation(moduleId: String, target: String) = translation(moduleId).stop(target)

    /**
     * Zips the translation for `target` through a newly built translator.
     */
    fun zipAiTranslation(moduleId: String, target: String) = translation(moduleId).zip(target)
}
