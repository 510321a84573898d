package app.bridge

import android.content.Context
import android.util.Log
import app.collect.formatIdAtVersion
import app.collect.listModPackages
import app.collect.loadReviewRegistry
import app.collect.mapLocaleCode
import app.collect.parseControls
import com.telbeno.mbwarband.game.GameStorage
import com.telbeno.mbwarband.game.ModSaveStore
import java.io.File
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject

/**
 * The mod manager behind the NativeMods bridge: the saved selection (ModSaveStore), the packages
 * (ModRepository) and the built-in catalog, compiled into the launch plan and the page's state.
 */
class ModManager(private val context: Context) {
    val stateStore = ModSaveStore(context)
    val repository = ModRepository(context, LinkedHashSet(builtIns.map { it.manifest.id }))

    fun loadState(): ModSelection = stateStore.loadNativeModState()

    fun report(): ModManagerState {
        val selection = loadState()
        return try {
            buildReport(selection, compileMods(selection))
        } catch (exception: Exception) {
            val scan = repository.refreshPackages()
            ModManagerState(GAME_BUILD, builtIns, scan.mods, scan.problems, selection, exception.message ?: exception.javaClass.simpleName, emptyList())
        }
    }

    fun buildReport(selection: ModSelection, compiled: ModLaunchPlan): ModManagerState {
        val installed = repository.refreshPackages().mods
        val wanted = installed.filter { selection.nativeModsEnabled && it.manifest.id in selection.enabledIds }.map { it.manifest }
        val notices = compiled.overrides.map { ModNotice(NoticeKind.OVERRIDE, it.resolverId, it.targetId, it.hookIds.size) } +
            superseded(wanted + activeBuiltIns(selection).map { it.manifest })
                .map { (by, target) -> ModNotice(NoticeKind.SUPERSEDED, by, target, 0) }
        return ModManagerState(compiled.gameBuildId, builtIns, installed, compiled.packageProblems, selection, null, notices)
    }

    /**
     * Checks the selection and turns it into the launch plan: superseded mods are left out, every
     * requirement must be loaded, no two loaded mods may be incompatible, Java mods that fail the
     * sandbox scan need their grant, and the hooks must not collide (HookValidator). Throws when
     * the selection cannot load.
     */
    fun compileMods(selection: ModSelection, moduleMods: List<InstalledMod> = emptyList()): ModLaunchPlan {
        val scan = repository.refreshPackages()
        val installed = (scan.mods + moduleMods).associateBy { it.manifest.id }
        val active = activeBuiltIns(selection)
        val wanted = if (selection.nativeModsEnabled) selection.enabledIds.mapNotNull(installed::get) else emptyList()
        val supersededIds = superseded(wanted.map { it.manifest } + active.map { it.manifest }).map { it.second }.toSet()
        val external = wanted.filter { it.manifest.id !in supersededIds }
        val load: List<ModModuleRecord> = active + external
        val loadedIds = load.map { it.manifest.id }.toSet()
        for (mod in load.map { it.manifest }) {
            mod.compatibility.requires.firstOrNull { it !in loadedIds }?.let { throw IllegalArgumentException("${mod.name} requires $it") }
            mod.compatibility.incompatible.firstOrNull { it in loadedIds }?.let { throw IllegalArgumentException("${mod.name} is incompatible with $it") }
        }
        external.firstOrNull { it.hasUnbundledProblems() && it.formatIdAtVersion() !in selection.unrestrictedGrants }?.let {
            throw IllegalArgumentException("${it.manifest.name} needs unrestricted access: ${it.javaSandboxProblems.joinToString()}")
        }
        val ordered = order(load, selection)
        val depends = ordered.associate { it.manifest.id to it.manifest.compatibility.requires.toSet() }
        val overrides = HookValidator.validateResolutions(ordered, depends, selection.disabledHooks)
        val resolved = selection.disabledHooks + overrides.flatMap { override -> override.hookIds.map { "${override.targetId}/$it" } }
        HookValidator.validateHooks(ordered, depends, resolved)
        val planned = ordered.filterIsInstance<InstalledMod>().map { mod ->
            val id = mod.manifest.id
            PlannedNativeMod(
                mod, File(repository.storageDir, id).path,
                mod.manifest.hooks.map { it.id }.filterTo(LinkedHashSet()) { "$id/$it" in resolved },
                settingsFor(selection, mod.manifest),
            )
        }
        val plannedBuiltIns = builtIns.mapTo(ArrayList()) { mod ->
            PlannedBuiltInMod(mod, mod in active, mod.manifest.hooks.filter { "${mod.manifest.id}/${it.id}" in resolved }, settingsFor(selection, mod.manifest))
        }
        val gameConfig = ordered.flatMap { mod ->
            val values = settingsFor(selection, mod.manifest)
            mod.manifest.gameConfig.mapNotNull { (key, config) ->
                val value = config.value ?: config.setting?.let(values::get)?.let { config.bySetting[it] ?: it }
                value?.let { key to it }
            }
        }.toMap()
        return ModLaunchPlan(GAME_BUILD, plannedBuiltIns, planned, scan.problems, overrides, gameConfig)
    }

    /** Pairs (superseding id, superseded id) among the given mods. */
    private fun superseded(mods: List<ModManifest>): List<Pair<String, String>> {
        val ids = mods.map { it.id }.toSet()
        return mods.flatMap { mod -> mod.compatibility.supersedes.filter { it in ids }.map { mod.id to it } }
    }

    /** Built-ins first, then the enabled order, moved only as loadAfter, loadBefore and requires demand. */
    private fun order(load: List<ModModuleRecord>, selection: ModSelection): List<ModModuleRecord> {
        val nodes = load.mapIndexed { index, mod ->
            Node(mod.manifest, mod as? InstalledMod, if (mod is InstalledMod) builtIns.size + selection.enabledIds.indexOf(mod.manifest.id) else index)
        }.sortedWith(SortComparator(1))
        val ids = nodes.map { it.manifest.id }.toSet()
        val after = nodes.associate { node -> node.manifest.id to (node.manifest.compatibility.requires + node.manifest.compatibility.loadAfter).filter { it in ids }.toMutableSet() }
        nodes.forEach { node -> node.manifest.compatibility.loadBefore.filter { it in ids }.forEach { after.getValue(it) += node.manifest.id } }
        val result = ArrayList<Node>()
        val pending = nodes.toMutableList()
        while (pending.isNotEmpty()) {
            val next = pending.firstOrNull { node -> after.getValue(node.manifest.id).all { id -> result.any { it.manifest.id == id } } }
                ?: throw IllegalArgumentException("mod load order has a cycle: ${pending.joinToString { it.manifest.id }}")
            pending.remove(next)
            result += next
        }
        return result.map { node -> node.installed ?: builtIns.first { it.manifest.id == node.manifest.id } }
    }

    private fun activeBuiltIns(selection: ModSelection) = builtIns.filter(selection::isActive)

    fun settingsFor(selection: ModSelection, manifest: ModManifest): Map<String, String> =
        manifest.settings?.resolveLenient(selection.settingsFor(manifest.id)).orEmpty()

    fun getModSettings(modId: String): Map<String, String> = settingsFor(loadState(), findManifest(modId))

    fun getAllMods(): Map<String, ModModuleRecord> =
        builtIns.associateBy { it.manifest.id } + repository.refreshPackages().mods.associateBy { it.manifest.id }

    private fun findManifest(modId: String): ModManifest =
        getAllMods()[modId]?.manifest ?: throw IllegalArgumentException("unknown mod '$modId'")

    /**
     * Turns a mod on or off with the ids that go with it: [required] follow the mod either way
     * (dependencies when enabling, dependents when disabling) and [enable] are turned on. A true
     * or false [allowUnrestricted] grants or withdraws unrestricted access for this version.
     */
    fun applyModChange(
        modId: String,
        enabled: Boolean,
        allowUnrestricted: Boolean? = null,
        required: Set<String> = emptySet(),
        enable: Set<String> = emptySet(),
    ): ModManagerState {
        val all = getAllMods()
        val record = all[modId] ?: throw IllegalArgumentException("unknown mod '$modId'")
        var selection = loadState()
        for (id in required + modId) selection = withEnabled(selection, all[id] ?: continue, enabled)
        for (id in enable) selection = withEnabled(selection, all[id] ?: continue, true)
        if (allowUnrestricted != null && record is InstalledMod) {
            val key = record.formatIdAtVersion()
            selection = selection.copy(unrestrictedGrants = if (allowUnrestricted) selection.unrestrictedGrants + key else selection.unrestrictedGrants - key)
        }
        return save(selection)
    }

    /** Applies what the page resolved: [disable] off, [enable] on, then the mod itself, left off when [continueDisabled]. */
    fun applyChanges(modId: String, enabled: Boolean, continueDisabled: Boolean, disable: Set<String>, enable: Set<String>): ModManagerState {
        val all = getAllMods()
        all[modId] ?: throw IllegalArgumentException("unknown mod '$modId'")
        var selection = loadState()
        for (id in disable) selection = withEnabled(selection, all[id] ?: continue, false)
        for (id in enable) selection = withEnabled(selection, all[id] ?: continue, true)
        return save(withEnabled(selection, all.getValue(modId), enabled && !continueDisabled))
    }

    private fun withEnabled(selection: ModSelection, record: ModModuleRecord, enabled: Boolean): ModSelection {
        val id = record.manifest.id
        return if (record is BuiltInMod) selection.copy(
            disabledBuiltInIds = if (enabled) selection.disabledBuiltInIds - id else selection.disabledBuiltInIds + id,
            enabledBuiltInIds = if (enabled) selection.enabledBuiltInIds + id else selection.enabledBuiltInIds - id,
        ) else selection.copy(enabledIds = if (enabled) (selection.enabledIds + id).distinct() else selection.enabledIds - id)
    }

    /** Saves a selection only when it compiles. */
    private fun save(selection: ModSelection): ModManagerState {
        val compiled = compileMods(selection)
        stateStore.saveNativeModState(selection)
        writeModControls(compiled)
        return buildReport(selection, compiled)
    }

    /** The controls the enabled mods declare, by mod id, for the key bindings and the touch layout (loadModControls). */
    private fun writeModControls(plan: ModLaunchPlan) {
        val controls = JSONObject()
        // A mod whose controls hang on a setting declares them only while that setting is not "false".
        for (mod in plan.externalMods.filter { mod -> mod.installed.manifest.controls.setting?.let { mod.settings[it] } != "false" }) {
            JSONObject(File(mod.installed.packageDirectory, "manifest.json").readText()).optJSONObject("controls")
                ?.let { controls.put(mod.installed.manifest.id, it) }
        }
        if (plan.builtIns.any { it.enabled && it.mod.manifest.id == "builtin.ai-mod" }) controls.put("builtin.ai-mod", JSONObject(AI_MOD_CONTROLS))
        File(context.filesDir, "controls").apply { mkdirs() }.resolve("mod_controls.json").writeText(controls.toString())
    }

    /**
     * Enable preview: everything the mod requires (transitively), the part of it that is off and
     * would be turned on, the compatible mods that are off, the active mods that supersede it, the
     * hook overrides it takes part in, and the error that enabling would meet.
     */
    fun previewEnable(modId: String): EnablePreview {
        val all = getAllMods()
        val mod = all[modId]?.manifest ?: throw IllegalArgumentException("unknown mod '$modId'")
        val selection = loadState()
        val active = activeModIds(selection)
        val required = linkedSetOf<String>()
        val queue = ArrayDeque(mod.compatibility.requires)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (required.add(id)) all[id]?.let { queue.addAll(it.manifest.compatibility.requires) }
        }
        var preview = selection
        for (id in required + modId) all[id]?.let { preview = withEnabled(preview, it, true) }
        val compiled = runCatching { compileMods(preview) }
        return EnablePreview(
            required = required.toList(),
            enable = required.filter { it in all && it !in active },
            suggested = mod.compatibility.compatible.filter { it in all && it !in active },
            supersededBy = all.values.map { it.manifest }.filter { it.id in active && modId in it.compatibility.supersedes }.map { it.id },
            overrides = compiled.getOrNull()?.overrides.orEmpty().filter { it.resolverId == modId || it.targetId == modId },
            problem = required.firstOrNull { it !in all }?.let { "${mod.name} requires $it, which is not installed" }
                ?: compiled.exceptionOrNull()?.message,
        )
    }

    /** Disable preview: the active mods that need this one go off with it. */
    fun previewDisable(modId: String): EnablePreview {
        val all = getAllMods()
        all[modId] ?: throw IllegalArgumentException("unknown mod '$modId'")
        val active = activeModIds(loadState())
        val dependents = linkedSetOf<String>()
        val queue = ArrayDeque(listOf(modId))
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            all.values.map { it.manifest }.filter { it.id in active && id in it.compatibility.requires && dependents.add(it.id) }.forEach { queue.addLast(it.id) }
        }
        return EnablePreview(dependents.toList(), emptyList(), emptyList(), emptyList(), emptyList(), null)
    }

    fun updateSettings(modId: String, values: Map<String, Any?>): ModManagerState {
        val settings = findManifest(modId).settings ?: throw IllegalArgumentException("$modId has no settings")
        val selection = loadState()
        // The keys sent go over the stored values; a null value resets its key to the default.
        @Suppress("UNCHECKED_CAST")
        val resolved = settings.resolveStrict(settings.resolveLenient(selection.settingsFor(modId)) - values.keys + values.filterValues { it != null } as Map<String, Any>)
        return save(selection.copy(settings = selection.settings + (modId to resolved)))
    }

    /** Installs a package zip, replacing the installed packages of the same id. */
    fun installPackage(input: InputStream, trusted: Boolean): PackageInstall {
        val staging = repository.stagingDir
        staging.deleteRecursively()
        val packageDir = File(staging, "package")
        check(packageDir.mkdirs()) { "could not prepare the staging folder" }
        try {
            val zip = File(staging, "upload.zip")
            zip.outputStream().use { ModRepository.copyLimited(input, it, 96L * 1024L * 1024L) }
            ModRepository.extractArchive(zip, packageDir)
            zip.delete()
            val mod = repository.validatePackage(packageDir, ModRepository.selectAbi(), emptyMap(), staging)
            val id = mod.manifest.id
            val previous = repository.findPackagesById(id)
            val replaced = previous.mapNotNull { runCatching { ModManifestParser.parse(File(it, "manifest.json").readText()).version }.getOrNull() }
                .maxWithOrNull(VersionComparator::compareVersions)
            val target = File(repository.packagesDir, id)
            require(!target.exists() || target.canonicalFile in previous.map { it.canonicalFile }) { "$id: a bundled package uses this folder" }
            previous.forEach { check(it.deleteRecursively()) { "could not remove ${it.name}" } }
            repository.packagesDir.mkdirs()
            check(packageDir.renameTo(target)) { "could not install $id" }
            return PackageInstall(mod.manifest, replaced)
        } finally {
            staging.deleteRecursively()
        }
    }

    /** Turns a newly installed mod on with what it requires. */
    fun enableDefaultsFor(modId: String) {
        applyModChange(modId, true, required = previewEnable(modId).required.toSet())
    }

    fun uninstallMod(modId: String): ModManagerState {
        val packages = repository.findPackagesById(modId)
        require(packages.isNotEmpty()) { "$modId is not an installed package" }
        val selection = loadState()
        val remaining = selection.copy(enabledIds = selection.enabledIds - modId)
        // As saving the selection does, a selection that does not compile without the mod keeps it.
        compileMods(remaining)
        packages.forEach { check(it.deleteRecursively()) { "could not remove ${it.name}" } }
        return save(remaining)
    }

    fun loadSettingsPage(modId: String, state: SettingsPageState): SettingsFrame {
        val mod = repository.refreshPackages().mods.firstOrNull { it.manifest.id == modId }
            ?: throw IllegalArgumentException("$modId is not an installed package")
        val page = mod.manifest.settings?.page ?: throw IllegalArgumentException("$modId has no settings page")
        // Only reviewed or bundled pages may load https: content.
        val networkAllowed = mod.bundled || mod.reviewStatus == ReviewStatus.REVIEWED
        return SettingsFrame(SettingsPageHtml.injectCsp(File(mod.packageDirectory, page).readText(), networkAllowed), networkAllowed, null)
    }

    fun preferredLanguage(): String =
        preferences().getString("language", null) ?: mapLocaleCode(Locale.getDefault().toLanguageTag())

    fun setPreferredLanguage(language: String): String {
        val code = mapLocaleCode(language)
        check(preferences().edit().putString("language", code).commit()) { "could not save the language" }
        return code
    }

    private fun preferences() = context.getSharedPreferences("native_mod_framework", Context.MODE_PRIVATE)

    /**
     * The plan for a game start. Untrusted packages are left out of a trusted-only start; when
     * the selection does not compile, the packages are turned off and the start goes on with the
     * built-ins.
     */
    fun installMods(singleplayerModule: File?, language: String, trustedOnly: Boolean): LaunchPlan {
        // The mod that failed to start last time (recorded by its label in mod_start_failure) is turned off, and the record cleared.
        val failure = context.getSharedPreferences("mod_start_failure", Context.MODE_PRIVATE)
        val failed = failure.getString("name", null)
        getAllMods().values.filter { it.manifest.name == failed }.forEach { stateStore.saveNativeModState(withEnabled(loadState(), it, false)) }
        failure.edit().clear().commit()
        // The mods of the module the launcher passes load with it as if enabled.
        val module = moduleMods(singleplayerModule)
        val selection = loadState().let { it.copy(enabledIds = (it.enabledIds + module.map { mod -> mod.manifest.id }).distinct()) }
        val installed = (repository.refreshPackages().mods + module).associateBy { it.manifest.id }
        val enabled = selection.enabledIds.mapNotNull(installed::get)
        val untrusted = if (trustedOnly) enabled.filter { !it.bundled && it.reviewStatus != ReviewStatus.REVIEWED } else emptyList()
        val kept = selection.copy(enabledIds = selection.enabledIds - untrusted.map { it.manifest.id }.toSet())
        // The names of the mods turned off, in the game language where a mod gives one.
        fun name(mod: InstalledMod) = mod.manifest.localizations[language]?.name ?: mod.manifest.name
        // The storage folders of the mods that load are made here, for a launch only.
        return try {
            LaunchPlan(compileMods(kept, module), untrusted.mapTo(ArrayList(), ::name), if (untrusted.isEmpty()) null else "untrusted mods are off for this game")
        } catch (exception: Exception) {
            val off = kept.enabledIds.mapNotNullTo(ArrayList()) { installed[it]?.let(::name) }
            LaunchPlan(compileMods(kept.copy(enabledIds = emptyList())), ArrayList(untrusted.map(::name) + off), exception.message)
        }.also { launch -> launch.plan.externalMods.forEach { File(it.storagePath).mkdirs() } }
    }

    /** Copies the packages of a module's mods folder (folders and zips) into packages/_module, which the package scan leaves out, and validates them there. */
    private fun moduleMods(module: File?): List<InstalledMod> {
        val root = repository.moduleDir.apply { deleteRecursively(); mkdirs() }
        val reviews = loadReviewRegistry(repository.reviewsFile)
        return listModPackages(module ?: return emptyList()).mapIndexedNotNull { index, source ->
            val target = File(root, "$index").apply { mkdirs() }
            runCatching {
                if (GameStorage.isDirectoryAt(source)) GameStorage.listChildren(source).orEmpty().forEach { file ->
                    GameStorage.openInput(file).use { input -> File(target, file.name).outputStream().use { ModRepository.copyLimited(input, it, 16L * 1024L * 1024L) } }
                } else File(root, "$index.zip").also { zip -> GameStorage.openInput(source).use { input -> zip.outputStream().use { ModRepository.copyLimited(input, it, 96L * 1024L * 1024L) } } }
                    .let { ModRepository.extractArchive(it, target) }
                repository.validatePackage(target, ModRepository.selectAbi(), reviews, root)
            }.onFailure { Log.w("ModManager", "module mod ${source.name} not loaded: ${it.message}") }.getOrNull()
        }
    }

    fun getInstallDirPath(): String = context.applicationInfo.nativeLibraryDir
    fun getModsDirPath(): String = repository.packagesDir.path
    fun getFilesDirPath(): String = context.filesDir.path

    fun chooseModLabel(modId: String?): String =
        modId?.let { id -> runCatching { findManifest(id).name }.getOrDefault(id) } ?: "unknown mod"

    companion object {
        const val GAME_BUILD = "sha256:227a6834d1acb519781717d79095592f9d3931bff006e6c3e2c2cf9c48e74afe"
        val TraditionalChineseTags = setOf("tw", "hk", "mo", "hant")

        private fun bool(key: String, label: String, default: Boolean) = HookFactory.createBoolOption(key, label, "", default)

        private fun text(key: String, label: String, default: String) =
            HookFactory.createStringOption(key, label, "").copy(defaultValue = default)

        /**
         * The built-in AI mod's voice orders button, which the touch layout names mod.builtin.ai-mod.voice_orders; the
         * mod's native part answers its action with the voice_orders AI event.
         */
        const val AI_MOD_CONTROLS = """{"actions":[{"name":"ai.voice_orders","label":"Voice orders"}],"touchButtons":[{"id":"voice_orders",""" +
            """"action":"ai.voice_orders","scene":"battle","x":23,"y":9,"size":10,"icon":"M10 3H14V13H10Z M7 11C7 15 9 17 12 17C15 17 17 15 17 11 M12 17V21 M9 21H15"}]}"""

        /**
         * Through HookFactory.createBuiltInMod; the bits take its defaults: version 1.0.0, the game build, no group, lists and localizations,
         * and no controls unless [controls] gives them in a manifest's form.
         */
        private fun builtIn(id: String, name: String, enabledByDefault: Boolean, vararg fields: ModSettingField, controls: String? = null) = HookFactory.createBuiltInMod(
            HookFactory.INSTANCE, id, name, null, "M&BTool", "builtin", null, "", emptyList<HookDeclaration>(), null, null, null, null, null,
            enabledByDefault, fields.takeIf { it.isNotEmpty() }?.let { ModSettings(it.toList(), null) }, controls?.let { parseControls(null, JSONObject(it)) },
            4 or 32 or 256 or 1024 or 4096 or 8192 or 16384 or 32768 or (if (controls == null) 524288 else 0),
        )

        /** The launcher's own mods, named by the code that reads them. */
        val builtIns: List<BuiltInMod> = listOf(
            builtIn("builtin.shader-compatibility", "Shader compatibility", true),
            builtIn("builtin.memory-fixes", "Memory fixes", true),
            builtIn("builtin.gpu-resource-leak-fixes", "GPU resource leak fixes", true),
            builtIn("builtin.performance-fixes", "Performance fixes", true),
            builtIn("builtin.flaw-audit-fixes", "Flaw audit fixes", true),
            builtIn("builtin.shadow-fixes", "Shadow fixes", true),
            builtIn("builtin.shadow-depth-texture", "Shadow depth texture", false),
            builtIn("builtin.shadow-restore", "Shadow restore", false),
            builtIn("builtin.character-shadows", "Character shadows", false),
            builtIn("builtin.tree-lod-dither", "Tree LOD dither", false),
            builtIn("builtin.gamma-restore", "Gamma restore", false),
            builtIn("builtin.depth-precision", "Depth precision", false, text("format", "Format", "d24s8")),
            builtIn("builtin.framebuffer-format", "Framebuffer format", false, text("format", "Format", "rgba8"), bool("dithering", "Dithering", false)),
            builtIn("builtin.resource-overrides", "Resource overrides", false),
            builtIn(
                "builtin.ui-adjust", "UI adjust", false, bool("aspect-4-3", "4:3", false), bool("aspect-16-9", "16:9", false),
                bool("controls-inside", "Controls inside", false), bool("except-3d-map", "Except 3D map", true),
            ),
            builtIn("builtin.custom-server", "Custom server", false, text("server", "Server", "")),
            builtIn(
                "builtin.ai-mod", "AI mod", false, bool("tts", "Speech", true), bool("ai-tts", "AI speech", false),
                bool("llm", "Language model", false), bool("read-dialogs", "Read dialogs", true), bool("read-options", "Read options", true),
                text("source", "Source", "hf"), text("tts-model", "Speech model", ""), text("tts-file", "Speech file", ""),
                text("llm-model", "Language model", ""), text("llm-file", "Language model file", ""), controls = AI_MOD_CONTROLS,
            ),
        )

        /** Enabled packages plus the active built-ins. */
        fun activeModIds(selection: ModSelection): Set<String> =
            selection.enabledIds.toSet() + builtIns.filter(selection::isActive).map { it.manifest.id }
    }
}
