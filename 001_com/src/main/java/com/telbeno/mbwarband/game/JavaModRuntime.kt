/*
 * Hosts the Java components that external mods declare, inside the game process. load() copies
 * each mod's jar into the code cache and loads it through a DexClassLoader. It instantiates the
 * declared JavaMod entrypoint, then calls onLoad on every component in plan order. After that,
 * onGameReady and the activity callbacks are fanned out to the same ordered map, and messages from
 * native code are queued onto the main looper. Each component receives a HostContext that reads
 * the shared plan, versions map, weakly held activity and gameReady flag. Startup failures are
 * rethrown as JavaStepException, while lifecycle failures are only logged and toasted.
 */
package com.telbeno.mbwarband.game

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import app.bridge.InstalledMod
import app.bridge.JavaComponent
import app.bridge.JarScanner
import app.bridge.ModApiClassLoader
import app.bridge.ModLaunchPlan
import app.bridge.SettingType
import com.telbeno.mbwarband.modapi.JavaMod
import com.telbeno.mbwarband.modapi.JavaModContext
import dalvik.system.DexClassLoader
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Modifier

/** Owns every selected external mod's JavaMod component within the game process. */
class JavaModRuntime(
    context: Context,
    private val plan: ModLaunchPlan,
    private val device: ModDevice
) {
    private companion object {
        const val TAG = "JavaModRuntime"
    }

    private val applicationContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Parent loader for mods whose isClean() is true; the same loader is passed to JarScanner, so
     * the scan and the later class loading agree on what the parent can resolve.
     */
    private val sandboxParent = ModApiClassLoader(
        applicationContext.classLoader,
        Any::class.java.classLoader
    )
    /**
     * Maps the manifest id to the version for enabled built-ins first, then for all external mods,
     * so an external mod with the same id as a built-in overwrites that entry. getModVersion and
     * isModActive read only this map.
     */
    private val versions = buildMap {
        for (mod in plan.builtIns.filter { it.enabled }) {
            put(mod.mod.manifest.id, mod.mod.manifest.version)
        }
        for (mod in plan.externalMods) {
            val manifest = mod.installed.manifest
            put(manifest.id, manifest.version)
        }
    }
    /**
     * Insertion-ordered and keyed by manifest id, so every fan-out loop visits components in plan
     * order.
     */
    private val components = linkedMapOf<String, LoadedComponent>()
    /**
     * Held weakly so the runtime does not keep a finished activity alive; it is volatile because
     * HostContext.getActivity may read it from other threads.
     */
    @Volatile
    private var activity = WeakReference<Activity>(null)
    @Volatile
    private var gameReady = false
    /**
     * Holds the mod ids that have already shown a failure toast, so each mod gets at most one
     * toast for the runtime's lifetime; later failures are only logged.
     */
    private val reportedFailures = mutableSetOf<String>()

    fun attachActivity(value: Activity) {
        // The activity is stored before the callbacks run, so a component calling getActivity()
        // inside onActivityAttached already sees the new value.
        checkMainThread()
        activity = WeakReference(value)
        for (component in components.values) {
            runLifecycleCallback(component, "onActivityAttached") { component.instance.onActivityAttached(value) }
        }
    }

    fun detachActivity(value: Activity) {
        for (component in components.values) {
            runLifecycleCallback(component, "onActivityDetached") { component.instance.onActivityDetached(value) }
        }
        // Cleared only when the stored activity is this same instance, so a late detach of an
        // older activity does not wipe a newer attachment.
        if (activity.get() === value) {
            activity = WeakReference(null)
        }
    }

    /** Messages are bounded before queueing. */
    fun dispatchFromNative(modId: String, message: ByteArray): Boolean {
        // Returns false for ids with no loaded component and for messages over 65536 bytes; a
        // 65536-byte message is still accepted. A true result means only that the message was
        // queued, since delivery happens later on the main thread and any exception goes through
        // runLifecycleCallback.
        val component = components[modId] ?: return false
        if (message.size > 65536) {
            return false
        }
        mainHandler.post {
            runLifecycleCallback(component, "onNativeMessage") { component.instance.onNativeMessage(message) }
        }
        return true
    }

    fun pauseActivity(value: Activity) {
        for (component in components.values) {
            runLifecycleCallback(component, "onActivityPaused") { component.instance.onActivityPaused(value) }
        }
    }

    fun resumeActivity(value: Activity) {
        for (component in components.values) {
            runLifecycleCallback(component, "onActivityResumed") { component.instance.onActivityResumed(value) }
        }
    }

    /**
     * Computed from the plan, not from the loaded map, so it is already true before load() runs.
     */
    val hasComponents: Boolean
        get() = plan.externalMods.any { it.installed.manifest.javaComponent != null }

    /** Creates every component, then calls onLoad on each of them. */
    fun load() {
        checkMainThread()
        // Guards against a second load; because of this guard a load that failed partway cannot be
        // retried on the same runtime.
        check(components.isEmpty()) { "Java mod components were already loaded" }
        for (planned in plan.externalMods) {
            val installed = planned.installed
            // Mods without a Java component declaration are skipped entirely.
            val declaration = installed.manifest.javaComponent ?: continue
            try {
                val component = loadComponent(installed, declaration)
                components[installed.manifest.id] = component
            } catch (error: Throwable) {
                throw JavaStepException(installed, "loading", error)
            }
        }
        // This second pass starts only after every component has been constructed, so no onLoad
        // runs when any construction fails.
        for (component in components.values) {
            runStartupCallback(component, "onLoad") { component.instance.onLoad(component.context) }
        }
    }

    /** Marks the game as ready and calls onGameReady on every component. */
    fun onGameReady() {
        checkMainThread()
        // The flag is set before the callbacks run, so sendToNative already succeeds from inside
        // onGameReady.
        gameReady = true
        for (component in components.values) {
            runStartupCallback(component, "onGameReady") { component.instance.onGameReady() }
        }
    }

    private fun loadComponent(installed: InstalledMod, declaration: JavaComponent): LoadedComponent {
        // error() throws IllegalStateException, which load() wraps with the mod and the "loading"
        // phase.
        val source = installed.javaArchive ?: error("the package has no mod.jar")
        val archive = copyToReadOnlyCodeCache(installed, source)
        // mkdirs() returns false when the directory already exists, so isDirectory accepts an
        // existing directory.
        val optimizedDirectory = File(archive.parentFile, "oat").apply {
            if (!(mkdirs() || isDirectory)) {
                error("could not create Java optimization directory")
            }
        }
        // Clean packages are scanned before loading and then get sandboxParent as their parent;
        // other packages skip the scan and get the application class loader.
        if (installed.isClean()) {
            val violations = JarScanner.scanJar(archive, sandboxParent)
            if (violations.isNotEmpty()) {
                error("Java code fails the sandbox check: " + violations.joinToString())
            }
        }
        // A null library search path gives this loader no native library directory of its own.
        val loader = DexClassLoader(
            archive.absolutePath,
            optimizedDirectory.absolutePath,
            null,
            if (installed.isClean()) sandboxParent else applicationContext.classLoader
        )
        // initialize = true runs the entrypoint's static initializers here, so exceptions they
        // throw surface as a loading failure.
        val entrypointClass = Class.forName(declaration.entrypoint, true, loader)
        require(JavaMod::class.java.isAssignableFrom(entrypointClass)) {
            "${declaration.entrypoint} does not implement JavaMod"
        }
        require(Modifier.isPublic(entrypointClass.modifiers)) {
            "Java entrypoint must be public"
        }
        // getConstructor() throws NoSuchMethodException when the class has no public no-argument
        // constructor.
        val constructor = entrypointClass.getConstructor()
        require(Modifier.isPublic(constructor.modifiers)) {
            "Java entrypoint constructor must be public"
        }
        val instance = constructor.newInstance() as JavaMod
        val context = HostContext(installed)
        return LoadedComponent(installed, instance, context)
    }

    /** Copies the archive into the code cache as a read-only file; the temporary copy is always cleaned up. */
    private fun copyToReadOnlyCodeCache(installed: InstalledMod, source: File): File {
        // The subdirectory is named by the package hash, so packages with different contents never
        // share a cached jar.
        val directory = File(applicationContext.codeCacheDir, "native-mod-java/" + installed.packageSha256)
        check(directory.mkdirs() || directory.isDirectory) { "could not create Java mod code cache" }
        val destination = File(directory, "mod.jar")
        // Any previously published copy is deleted first; if that fails the copy aborts rather
        // than leaving the old archive in place.
        if (destination.exists() && !destination.delete()) {
            error("could not replace cached Java mod archive")
        }
        // The temporary file is created in the destination directory, so the later renameTo stays
        // within one directory.
        val temporary = File.createTempFile("mod-", ".jar", directory)
        try {
            source.inputStream().use { input ->
                temporary.outputStream().use { output ->
                    input.copyTo(output)
                    // Syncs the descriptor before the streams close, so the bytes are on disk
                    // before the file is renamed into place.
                    output.fd.sync()
                }
            }
            // setReadable(true, true) makes the file readable by the owner only, and
            // setWritable(false, false) clears write permission for everyone; recent Android
            // releases refuse dynamically loaded code files that are writable.
            check(temporary.setReadable(true, true) && temporary.setWritable(false, false)) {
                "could not make cached Java mod archive read-only"
            }
            // After a successful rename the temporary path no longer exists, so the finally block
            // deletes something only when a step failed.
            check(temporary.renameTo(destination)) { "could not publish cached Java mod archive" }
            return destination
        } finally {
            if (temporary.exists()) {
                temporary.delete()
            }
        }
    }

    /**
     * Startup phases propagate failures wrapped with the mod and phase, stopping the loop in
     * load() or onGameReady().
     */
    private fun runStartupCallback(component: LoadedComponent, phase: String, action: () -> Unit) {
        try {
            action()
        } catch (error: Throwable) {
            throw JavaStepException(component.installed, phase, error)
        }
    }

    /**
     * Lifecycle phases never throw: every failure is logged, and only the first failure per mod id
     * produces a Toast built with describeError.
     */
    private fun runLifecycleCallback(component: LoadedComponent, phase: String, action: () -> Unit) {
        try {
            action()
        } catch (error: Throwable) {
            Log.e(TAG, "[${component.installed.manifest.id}] Java $phase failed", error)
            if (reportedFailures.add(component.installed.manifest.id)) {
                val message = "${component.installed.manifest.name}: $phase failed: " +
                        describeError(error, component.installed)
                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Java mod startup and lifecycle must run on the main thread"
        }
    }

    /**
     * Groups one mod's package, its entrypoint instance and the HostContext handed to onLoad.
     */
    data class LoadedComponent(
        val installed: InstalledMod,
        val instance: JavaMod,
        val context: HostContext
    )

    /**
     * Each component gets its own inner instance, which reads the runtime's activity, plan,
     * versions and handler directly.
     */
    inner class HostContext(
        private val installed: InstalledMod
    ) : JavaModContext {
        override fun getApplicationContext(): Context = this@JavaModRuntime.applicationContext
        override fun getActivity(): Activity? = this@JavaModRuntime.activity.get()
        override fun getModId(): String = installed.manifest.id
        override fun getModVersion(): String = installed.manifest.version
        override fun getPackageSha256(): String = installed.packageSha256
        override fun getGameBuildId(): String = plan.gameBuildId
        override fun getStorageDirectory(): File =
            File(plan.externalMods.single { it.installed.manifest.id == installed.manifest.id }.storagePath)

        override fun getModVersion(modId: String): String? = versions[modId]
        /**
         * Active means present in the versions map, which also includes enabled built-in mods.
         */
        override fun isModActive(modId: String): Boolean = modId in versions

        override fun readMotion(values: FloatArray, extra: FloatArray?): Int =
            NativeMods.instance.readMotion(values, extra)

        private val settings: Map<String, String>
            get() = plan.externalMods.single { it.installed.manifest.id == installed.manifest.id }.settings

        private fun setting(key: String, type: SettingType): String? {
            // A value is returned only when the manifest declares this key with exactly the
            // requested type. For example, asking getSettingString for a key declared INT logs a
            // warning and yields the caller's default.
            return if (installed.manifest.settings?.fields?.firstOrNull {
                    it.key == key
                }?.type == type) {
                settings[key]
            } else {
                Log.w(TAG, "[${installed.manifest.id}] '$key' is not a declared $type setting")
                null
            }
        }

        override fun getSettingString(key: String, defaultValue: String?): String? =
            setting(key, SettingType.STRING) ?: defaultValue

        override fun getSettingInt(key: String, defaultValue: Int): Int =
            setting(key, SettingType.INT)?.toIntOrNull() ?: defaultValue

        override fun getSettingFloat(key: String, defaultValue: Float): Float =
            setting(key, SettingType.FLOAT)?.toFloatOrNull() ?: defaultValue

        override fun getSettingBoolean(key: String, defaultValue: Boolean): Boolean {
            val value = setting(key, SettingType.BOOL) ?: return defaultValue
            // A present value that is not exactly "true" (for example "TRUE" or "1") yields false,
            // not the default.
            return value == "true"
        }

        /**
         * Unlike the typed getters, this returns the raw stored string without any schema or type
         * check.
         */
        override fun getSetting(key: String): String? = settings[key]

        override fun vibrate(pattern: Int, durationMillis: Int): Boolean =
            device.vibrate(pattern, durationMillis)

        override fun runOnUiThread(action: Runnable) {
            // Always posts, even when called on the main thread, so the action runs in a later
            // loop iteration.
            mainHandler.post(action)
        }

        override fun addWindow(view: View, parameters: WindowManager.LayoutParams) {
            checkMainThread()
            val currentActivity = activity ?: error("no game activity is attached")
            val decorView = currentActivity.window.decorView
            val added = AddWindow(parameters, decorView, currentActivity, view)
            if (decorView.windowToken != null) {
                added.run()
            } else {
                decorView.post {
                    try {
                        added.run()
                    } catch (error: Throwable) {
                        Log.e(TAG, "[${installed.manifest.id}] could not add a window", error)
                    }
                }
            }
        }

        override fun updateWindow(view: View, parameters: WindowManager.LayoutParams) {
            checkMainThread()
            val currentActivity = activity ?: error("no game activity is attached")
            parameters.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
            parameters.token = currentActivity.window.decorView.windowToken
            currentActivity.windowManager.updateViewLayout(view, parameters)
        }

        override fun removeWindow(view: View) {
            checkMainThread()
            if (view.isAttachedToWindow) {
                activity?.windowManager?.removeView(view)
            }
        }

        override fun sendToNative(message: ByteArray) {
            // The checks run in this order: the size limit throws IllegalArgumentException, then a
            // call before onGameReady or a rejection by the native side throws
            // IllegalStateException.
            require(message.size <= 65536) {
                "native messages may not exceed 65536 bytes"
            }
            check(gameReady) { "native messaging is unavailable before onGameReady" }
            check(NativeMods.instance.sendToNative(installed.manifest.id, message)) {
                "native mod does not export mod_on_java_message or rejected the message"
            }
        }

        override fun saveModSetting(modId: String, key: String, value: String): Boolean {
            val owner = installed.manifest
            // A mod may write its own settings or those of a mod listed in its imports. With null
            // imports the safe call yields null, and null != false is true, so any foreign id is
            // refused; an owner "a" importing only "b" gets false when writing to "c".
            if (modId != owner.id && owner.imports?.none { it.mod == modId } != false) {
                return false
            }
            // The target must be a planned external mod that declares a non-empty settings schema
            // containing this key; otherwise nothing is written.
            val loadedTarget = plan.externalMods.firstOrNull { it.installed.manifest.id == modId }
                ?: return false
            val targetSettings = loadedTarget.installed.manifest.settings ?: return false
            val schema = targetSettings.fields.takeIf { it.isNotEmpty() }
                ?: return false
            if (schema.none { it.key == key }) {
                return false
            }
            return try {
                // Performs a full load-modify-save of the store on each call. Stored values are
                // resolved leniently, the new pair overrides any existing key, and the result is
                // resolved strictly; any exception on this path is logged and reported as false.
                val store = ModSaveStore(applicationContext)
                val state = store.loadNativeModState()
                val stored = state.settingsFor(modId)
                val updated = targetSettings.resolveStrict(
                    targetSettings.resolveLenient(stored) + (key to value)
                )
                store.saveNativeModState(
                    state.copy(settings = state.settings + (modId to updated))
                )
                true
            } catch (error: Throwable) {
                Log.w(TAG, "[${owner.id}] could not save $modId '$key'", error)
                false
            }
        }
    }

    private inner class AddWindow(
        private val params: WindowManager.LayoutParams,
        private val decorView: View,
        private val currentActivity: Activity,
        private val view: View
    ) : Runnable {
        /**
         * The type and token are set when the runnable runs, so a run deferred through
         * decorView.post reads the token after the decor view has been attached.
         */
        override fun run() {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
            params.token = decorView.windowToken
            currentActivity.windowManager.addView(view, params)
        }
    }
}
