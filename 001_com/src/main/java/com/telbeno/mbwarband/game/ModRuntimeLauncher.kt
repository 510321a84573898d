/*
 * Prepares the mod runtime and loads the game's native libraries, at most once per process. launch
 * reads the mod plan, derives display options, arranges maps, saves and config, and merges a
 * launch parameter map. It then loads native libraries and hook backends in a fixed order before
 * configuring, preparing and activating native and Java mods and an optional AI mod. A step label
 * follows progress, so any throwable ends as FAILED with a failureMessage naming the stage. The
 * outcome is cached in state, and later calls return it without repeating any work.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.util.Log
import app.ai.AiModController
import app.ai.SpeechWorker
import app.bridge.ModManager
import app.bridge.ModStartException
import app.bridge.ReviewStatus
import app.bridge.encode
import app.collect.lowerCaseName
import app.collect.ready
import app.diagnostics.BackgroundTask
import com.bytedance.android.bytehook.ByteHook
import java.io.File

/**
 * The object's fields are set as side effects of launch, and launch is synchronized, so concurrent
 * callers wait for the first attempt to finish.
 */
object ModRuntimeLauncher {

    /**
     * Volatile so readers outside the lock see the result; launch moves it from NOT_INITIALIZED to
     * READY or FAILED, and the shown code never resets it.
     */
    @Volatile var state = InitState.NOT_INITIALIZED
    /**
     * Set only on failure: a ModStartException's own message is used, while anything else becomes
     * "<step> failed: <message>".
     */
    @Volatile var failureMessage: String? = null

    /**
     * Null means no forced ratio; when both ui-adjust aspect settings are "true", 4:3 wins because
     * it is tested first.
     */
    var aspectRatio: Float? = null

    /**
     * Stays true unless ui-adjust is enabled and "except-3d-map" is exactly "false"; a missing
     * setting or a disabled ui-adjust keeps it true.
     */
    var map3dEnabled = true

    var controlsInside = false

    /** Game language chosen for the last launch. */
    var lastGameLanguage: String = ""

    var aiModActive: Boolean = false

    /**
     * Copy of the launch argument; when true, the mods' game-setting overrides are not applied.
     */
    var trustedOnly = false

    /**
     * First set to the session version or 0, then replaced by the value resolveHostVersion
     * computes.
     */
    var hostVersion = 0

    /**
     * Replaced only when installMods reports turned-off mods; otherwise it keeps whatever value it
     * held before.
     */
    @Volatile
    var disabledMods: List<String> = emptyList()

    /**
     * Set alongside the "mod_start_failure" preferences record, once a failing mod can be named.
     */
    @Volatile var modStartFailed = false

    /**
     * Assigned only after Java mod activation succeeds, so it stays null on any failed launch.
     */
    var javaModRuntime: JavaModRuntime? = null

    /**
     * Returns true only when every step below completes; the runtime flag reaches the hook
     * backends, ByteHook's debug and record modes, and NativeMods.configure.
     */
    @Synchronized
    fun launch(
        context: Context,
        runtime: Boolean,
        trustedOnly: Boolean,
        session: MultiplayerSession?
    ): Boolean {
        // Repeat calls are no-ops: READY returns true and FAILED returns false, without retrying.
        when (state) {
            InitState.READY -> return true
            InitState.FAILED -> return false
            InitState.NOT_INITIALIZED -> {}
        }
        this.trustedOnly = trustedOnly
        hostVersion = session?.version ?: 0
        var step = "native mod planning"
        try {
            val store = GameManager(context)
            val language = store.getGameLanguage()
            val modManager = ModManager(context)
            // The selected module is used only if it resolves without error and the "module_mods"
            // preference keyed by its lower-case name is true; otherwise null is passed.
            val singleplayerModule = runCatching { store.getSelectedModuleDir() }.getOrNull()
                ?.takeIf { directory ->
                    GameStorage.getPreferences(context, "module_mods")
                        .getBoolean(directory.lowerCaseName(), false)
                }
            val modLaunch = modManager.installMods(singleplayerModule, language, trustedOnly)
            val plan = modLaunch.plan
            Log.i(
                "GameRuntime",
                "Launch plan: trustedOnly=$trustedOnly session=${session != null} " +
                    "profile=$hostVersion builtIns=${plan.builtIns.count { it.enabled }} " +
                    "external=${plan.externalMods.size}"
            )
            val uiAdjustSettings = plan.builtIns.firstOrNull {
                it.enabled && it.mod.manifest.id == "builtin.ui-adjust"
            }?.settings
            aspectRatio = when {
                uiAdjustSettings?.get("aspect-4-3") == "true" -> 4f / 3f
                uiAdjustSettings?.get("aspect-16-9") == "true" -> 16f / 9f
                else -> null
            }
            controlsInside = uiAdjustSettings?.get("controls-inside") == "true"
            map3dEnabled = uiAdjustSettings?.get("except-3d-map") != "false"
            // An empty turnedOff list leaves disabledMods untouched, so a previous value is not
            // cleared.
            if (modLaunch.turnedOff.isNotEmpty()) {
                disabledMods = modLaunch.turnedOff
                Log.w("GameRuntime", "Turned off ${modLaunch.turnedOff.joinToString()}: ${modLaunch.reason}")
            }
            step = "downloaded multiplayer maps"
            // If the maps cannot be moved into the game folder, a writable cache is kept instead.
            runCatching { GameStorage.linkSceneStorage(context) }.onFailure { error ->
                Log.w("GameRuntime", "Could not move downloaded maps to the game folder; retaining a writable cache", error)
                GameStorage.resetSceneDir(context)
            }
            runCatching {
                // Save arrangement failures are only logged and never stop the launch.
                SavegameUtils.copySavegames(context, SavegameUtils.needsFlawAuditFix(plan))
            }.onSuccess {
                if (it > 0) Log.i("GameRuntime", "Moved $it saves to the layout the game uses")
            }.onFailure { Log.w("GameRuntime", "Could not arrange saves", it) }
            if (!trustedOnly) {
                runCatching { GameStorage.applyOverrides(context, plan.gameConfig) }
                    .onSuccess { if (it > 0) Log.i("GameRuntime", "Changed $it game settings for mods") }
                    .onFailure { Log.w("GameRuntime", "Could not apply game settings of mods", it) }
            }
            // Read after overrides are applied, so the log shows what native startup will see;
            // lastOrNull means a duplicated max_framerate key reports its later value.
            val beforeNative = openGameConfig(context).toConfigState()
            val maxFrameRate = beforeNative.entries
                .lastOrNull { it.key == "max_framerate" }?.value ?: "missing"
            Log.i(
                "GameRuntime",
                "Config before native startup: path=${beforeNative.path} " +
                    "exists=${beforeNative.exists} readable=${beforeNative.readable} max_framerate=$maxFrameRate"
            )
            step = "launcher configuration snapshot"
            val launcherInfo = GameManager.buildLaunchInfo(store, language, trustLevel = 1)
            lastGameLanguage = launcherInfo.gameLanguage
            // Localisation layers come first, then library layers, then extracted resource packs;
            // if extraction throws, only the packs are dropped.
            val languagePackages = (launcherInfo.localizationLayers + launcherInfo.libraryLayers +
                runCatching { extractResourcePacks(context, launcherInfo.resourcePacks) }
                    .onFailure { Log.w("GameRuntime", "Could not install resource packs", it) }
                    .getOrDefault(emptyList())).mapTo(ArrayList(), ::File)
            val resourceParams = with(LaunchConfig) { context.getResourceModuleArchive() }
            val customServer = plan.builtIns.firstOrNull { mod ->
                mod.enabled && mod.mod.manifest.id == "builtin.custom-server"
            }?.settings
            // True only when the archive parameter exists and the resource-overrides built-in is
            // enabled.
            val resourceArchiveReady =
                resourceParams.containsKey("resource.module_archive") &&
                plan.builtIns.any { it.enabled && it.mod.manifest.id == "builtin.resource-overrides" }
            hostVersion = GameStorage.resolveHostVersion(
                singleplayerModuleDirectory = launcherInfo.moduleDirectory,
                preparedMultiplayerVersion = launcherInfo.multiplayerVersion,
                sessionVersion = session?.version,
                customServerSettings = customServer,
                resourceArchiveReady = resourceArchiveReady
            )
            Log.i("GameRuntime", "Controls startup profile=$hostVersion")
            // Later putAll calls overwrite earlier keys, so session, module, player-id and the two
            // explicit entries win over the base launch params on any clash.
            val params = buildMap {
                putAll(LaunchConfig.buildLaunchParams(launcherInfo, languagePackages))
                putAll(ControlsProfile.writeProfile(context))
                putAll(with(LaunchConfig) { context.getHdrInfo() })
                putAll(resourceParams)
                session?.let { putAll(it.toParams()) }
                putAll(LaunchConfig.getMultiplayerModules(store.moduleState.modules))
                putAll(with(LaunchConfig) { context.getPlayerId() })
                // True when any external mod is neither bundled nor REVIEWED; bundled mods never
                // count, whatever their review status.
                val externalSourceMod = plan.externalMods.any {
                    !it.installed.bundled &&
                        it.installed.reviewStatus != ReviewStatus.REVIEWED
                }
                put("multiplayer.untrusted-mods", externalSourceMod.toString())
                val chatOverlay = ModuleKeys.findChatOverlayIndex(context)
                put("touch.hidden-pw-chat", chatOverlay.toString())
            }
            plan.packageProblems.forEach { packageProblem ->
                Log.w(
                    "GameRuntime",
                    "Not loaded: ${packageProblem.directoryName}: ${packageProblem.message}"
                )
            }
            // The libraries load in this order: fmodex, host binding, modlauncher and both hook
            // backends all come before configure and prepare, and MBExpMobile loads only after
            // that.
            step = "libfmodex.so"
            System.loadLibrary("fmodex")
            step = "native mod memory binding"
            NativeCompatibility.instance.loadHostLibrary(context)
            step = "libmodlauncher.so"
            System.loadLibrary("modlauncher")
            step = "ShadowHook UNIQUE initialization"
            if (!NativeMods.instance.initializeHookBackends(runtime)) {
                throw IllegalStateException(
                    NativeMods.instance.lastError() ?: "ShadowHook initialization returned false"
                )
            }
            step = "ByteHook MANUAL initialization"
            // Any nonzero init result is treated as failure and ends the launch.
            ByteHook.init(
                ByteHook.ConfigBuilder().setMode(ByteHook.Mode.MANUAL).setDebug(runtime).setRecordable(runtime).build()
            ).also { result ->
                if (result != 0) throw IllegalStateException("ByteHook.init returned $result")
            }
            step = "native mod configuration"
            val installedDirectory = modManager.getInstallDirPath()
            val externalModsDirectory = modManager.getModsDirPath()
            val appFilesDirectory = modManager.getFilesDirPath()
            val buildVersionId = plan.gameBuildId
            // check throws IllegalStateException with NativeMods' last error, which the catch
            // block turns into "native mod configuration failed: …".
            check(
                NativeMods.instance.configure(
                    installedDirectory,
                    externalModsDirectory,
                    appFilesDirectory,
                    buildVersionId,
                    runtime,
                    encode(plan, params)
                )
            ) { NativeMods.instance.lastError() ?: "NativeMods.instance.configure() returned false" }
            step = "game folder access"
            GameStorage.resolveGameFolder(context)
            // This reads the package-level session property, not the session parameter of launch.
            if (com.telbeno.mbwarband.game.session != null) {
                check(NativeMods.instance.routeGameFolder(getRoots())) {
                    "could not route the game folder"
                }
            }
            step = "native mod preparation"
            check(NativeMods.instance.prepare()) {
                NativeMods.instance.lastError() ?: "NativeMods.instance.prepare() returned false"
            }
            step = "mod device services"
            val modDevice = ModDevice(context)
            if (!NativeMods.instance.registerModDevice(modDevice)) {
                Log.w("GameRuntime", "Mods cannot vibrate the device")
            }
            step = "Java mod component loading"
            // A JavaStepException is recorded under the mod's label and then rethrown; commit
            // writes synchronously, so the record persists before the launch fails.
            val loader = JavaModRuntime(context, plan, modDevice).also { loader ->
                try {
                    loader.load()
                } catch (error: JavaStepException) {
                    val source = modManager.chooseModLabel(error.installedId)
                    GameStorage.getPreferences(context, "mod_start_failure")
                        .edit().putString("name", source).putString("reason", error.message ?: "").commit()
                    modStartFailed = true
                    throw error
                }
                // The message sink is registered only when the loader actually has components.
                if (loader.hasComponents) {
                    check(NativeMods.instance.registerJavaMessageSink(loader)) {
                        NativeMods.instance.lastError() ?: "could not register Java mod message bridge"
                    }
                }
            }
            step = "libMBExpMobile.so"
            System.loadLibrary("MBExpMobile")
            step = "translated game address binding"
            NativeCompatibility.instance.ensureGameBound()
            // Starts the session helper thread once and waits briefly for it; failures are ignored.
            runCatching {
                // The ready flag makes the helper thread start at most once; the wait is capped at
                // 500 ms, and an interrupt during it is restored on the current thread.
                if (!ready) {
                    ready = true
                    val latch = java.util.concurrent.CountDownLatch(1)
                    Thread(BackgroundTask(context, latch, 2), "mfsess-session").apply {
                        isDaemon = true
                        start()
                    }
                    runCatching {
                        latch.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)
                    }.onFailure { if (it is InterruptedException) Thread.currentThread().interrupt() }
                }
            }
            step = "game mod setup"
            // The message lambda runs only on failure, and its side effect records the failed
            // mod's label when NativeMods can name one.
            check(NativeMods.instance.onGameLibrariesLoaded()) {
                (NativeMods.instance.lastError() ?: "onGameLibrariesLoaded() returned false").also { error ->
                    NativeMods.instance.failedMod()?.let { failed ->
                        val source = modManager.chooseModLabel(failed)
                        GameStorage.getPreferences(context, "mod_start_failure")
                            .edit().putString("name", source).putString("reason", error).commit()
                        modStartFailed = true
                    }
                }
            }
            step = "Java mod activation"
            // Every activation error is rethrown, but only a JavaStepException is first recorded
            // with its mod label.
            runCatching { loader.onGameReady() }.onFailure { error ->
                if (error is JavaStepException) {
                    val source = modManager.chooseModLabel(error.installedId)
                    GameStorage.getPreferences(context, "mod_start_failure")
                        .edit().putString("name", source).putString("reason", error.message ?: "").commit()
                    modStartFailed = true
                }
                throw error
            }.getOrThrow()
            javaModRuntime = loader
            val aiMod = plan.builtIns.firstOrNull {
                it.enabled && it.mod.manifest.id == "builtin.ai-mod"
            }
            if (aiMod != null) {
                aiModActive = true
                val aiSettings = aiMod.settings ?: emptyMap()
                val gameLanguage = launcherInfo.gameLanguage
                // An existing controller is reused, and the "AiMod events" daemon thread starts
                // only when a new controller is created.
                AiModController.instance = AiModController.instance
                    ?: AiModController(
                        context.applicationContext, aiSettings, gameLanguage,
                        launcherInfo.moduleDirectory ?: ""
                    ).also { Thread(SpeechWorker(0, it), "AiMod events").apply { isDaemon = true }.start() }
            }
            state = InitState.READY
            Log.i("GameRuntime", "Mod runtime ready; game libraries loaded")
            return true
        } catch (throwable: Throwable) {
            // ModStartException messages are shown as-is; other errors are prefixed with the step
            // that was running.
            failureMessage = if (throwable is ModStartException) throwable.message
                else "$step failed: ${throwable.message}"
            state = InitState.FAILED
            Log.e("GameRuntime", "Could not complete $step", throwable)
            return false
        }
    }

}
