/*
 * Exposes mod management to a WebView page as JavaScript-callable methods, each returning a JSON
 * string. Nearly every call first asks the LaunchGate for a refusal reply, and only if there is
 * none runs a ModManager operation. The resulting manager state is then serialized through
 * stateToJson and modToJson into an object with ok plus state or error fields. All page methods
 * except closeSettingsFrame are synchronized on the bridge, so manager work from the page runs one
 * call at a time. closeSettingsFrame instead locks the session to check and clear the token that
 * openSettingsFrame claims.
 */
package app.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import app.collect.formatIdAtVersion
import app.diagnostics.NamedThreadFactory
import app.diagnostics.UiThreadTask
import app.diagnostics.WebBridge
import app.launch.LaunchGate
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Keeps only the application context, so the bridge and its ModManager do not hold on to the
 * context that was passed in.
 */
class ModBridge(context: Context, private val session: LaunchGate, private val filePicker: UiThreadTask, val importResults: WebBridge) {
    val context: Context = context.applicationContext
    val manager = ModManager(this.context)
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(4))
    /**
     * Volatile so a value written on another thread is seen by openSettingsFrame, which passes it
     * to loadSettingsPage.
     */
    @Volatile var state: SettingsPageState = SettingsPageState.INITIAL

    /**
     * Maps each installed mod's id to its manifest version; built-ins are not included, and
     * associateBy keeps the last record when two share an id.
     */
    @Synchronized
    fun getVersions(): Map<String, String> =
        manager.report().installedMods.associateBy({ it.manifest.id }, { it.manifest.version })

    /**
     * Lists built-in mods first, then installed ones, and merges each mod's own incompatible list
     * with the ids of mods that name it. Example: if A declares B incompatible, incoming maps B to
     * [A], so B's entry lists A even though B's manifest does not.
     */
    fun stateToJson(managerState: ModManagerState): JSONObject {
        val selected = managerState.selection.enabledIds.toSet()
        val manifests = managerState.builtIns.map(ModModuleRecord::manifest) +
            managerState.installedMods.map(ModModuleRecord::manifest)
        // Maps each mod id to the ids of the mods that declare it incompatible.
        val incoming = manifests.flatMap { mod ->
            mod.compatibility.incompatible.map { it to mod.id }
        }.groupBy({ it.first }, { it.second })
        // Built-ins are always reported as reviewed, with no package hash and the extra grant
        // counted as given. Whether one is active comes from selection.isActive rather than the
        // enabled id set, and its saved settings come from the selection's defaultSettings.
        val builtIns = managerState.builtIns.map { module ->
            val mod = module.manifest
            val values = manager.settingsFor(managerState.selection, mod)
            modToJson(mod, true, managerState.selection.isActive(module), ReviewStatus.REVIEWED, null, true, values, savedSettings = managerState.selection.defaultSettings[mod.id].orEmpty(), conflictingModIds = incoming[mod.id].orEmpty())
        }
        val installed = managerState.installedMods.map { record ->
            val mod = record.manifest
            val enabled = mod.id in selected
            // Bundled packages are reported as reviewed whatever review status was recorded for
            // them.
            val status = if (record.bundled) ReviewStatus.REVIEWED else record.reviewStatus
            val needsExtra = record.hasUnbundledProblems()
            // A mod without unbundled problems counts as granted; otherwise a grant must exist for
            // this record's exact id-at-version string.
            val extraGranted = !needsExtra || managerState.selection.unrestrictedGrants.contains(record.formatIdAtVersion())
            val values = manager.settingsFor(managerState.selection, mod)
            // A grant exists for another version of this mod, but not for the installed one.
            val outdated = needsExtra && record.formatIdAtVersion() !in managerState.selection.unrestrictedGrants && managerState.selection.unrestrictedGrants.any { it.startsWith("${mod.id}@") }
            // isClean becomes javaSandboxed, which keeps modToJson from flagging the mod as
            // unrestricted.
            val sandboxed = record.isClean()
            // No savedSettings are passed here, so each field's "default" key in the output falls
            // back to the field's own default value.
            modToJson(mod, false, enabled, status, record.packageSha256, extraGranted, values, outdated, sandboxed, record.javaSandboxProblems, installed = !record.bundled, conflictingModIds = incoming[mod.id].orEmpty())
        }
        // org.json's put removes a key when the value is null, so a null configurationProblem
        // leaves that key out of the reply.
        return JSONObject()
            .put("gameBuild", managerState.gameBuildId)
            .put("nativeModsEnabled", managerState.selection.nativeModsEnabled)
            .put("mods", JSONArray(builtIns + installed))
            .put("configurationProblem", managerState.configurationProblem)
            .put("notices", JSONArray(managerState.notices.map {
                // The notice kind is sent as its enum constant name.
                JSONObject()
                    .put("kind", it.kind.name)
                    .put("modId", it.modId)
                    .put("targetId", it.targetId)
                    .put("hooks", it.hookCount)
            }))
            .put("packageProblems", JSONArray(managerState.packageProblems.map {
                JSONObject()
                    .put("package", it.directoryName)
                    .put("message", it.message)
            }))
    }

    /**
     * use closes the stream even when installPackage throws. Defaults are enabled only when
     * allowCustomTranslations is set and replacedVersion is null, meaning no earlier version was
     * replaced.
     */
    @Synchronized
    fun importFile(file: File, allowCustomTranslations: Boolean) {
        val result = file.inputStream().use { manager.installPackage(it, allowCustomTranslations) }
        if (allowCustomTranslations && result.replacedVersion == null) manager.enableDefaultsFor(result.manifest.id)
    }

    @JavascriptInterface
    @Synchronized
    fun getState(): String = session.authorize() ?: try {
        JSONObject()
            .put("ok", true)
            .put("state", stateToJson(manager.report()))
            .toString()
    } catch (exception: Exception) {
        errorJsonWithState(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun setModEnabled(modId: String, enabled: Boolean): String = session.authorize() ?: try {
        // applyModChange returns the state after the change, so the reply needs no second report
        // call.
        val newState = manager.applyModChange(modId, enabled)
        JSONObject()
            .put("ok", true)
            .put("state", stateToJson(newState))
            .toString()
    } catch (exception: Exception) {
        errorJsonWithState(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun previewModEnable(modId: String): String = session.authorize() ?: try {
        // Preview failures use errorJson, so that reply carries no state.
        previewToJson(manager.previewEnable(modId))
    } catch (exception: Exception) {
        errorJson(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun previewModDisable(modId: String): String = session.authorize() ?: try {
        // Same shape as previewModEnable, built from previewDisable.
        previewToJson(manager.previewDisable(modId))
    } catch (exception: Exception) {
        errorJson(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun setModEnabledResolving(modId: String, enabled: Boolean, continueDisabled: Boolean, disableIdsJson: String, enableIdsJson: String): String = session.authorize() ?: try {
        // Malformed array text makes the JSONArray constructor throw, which becomes an error reply
        // with state; duplicate ids collapse when turned into sets.
        val disableArray = JSONArray(disableIdsJson)
        val enableArray = JSONArray(enableIdsJson)
        val disable = List(disableArray.length()) { disableArray.getString(it) }.toSet()
        val enable = List(enableArray.length()) { enableArray.getString(it) }.toSet()
        val newState = manager.applyChanges(modId, enabled, continueDisabled, disable, enable)
        JSONObject().put("ok", true).put("state", stateToJson(newState)).toString()
    } catch (exception: Exception) {
        errorJsonWithState(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun setNativeModsEnabled(enabled: Boolean): String = session.authorize() ?: try {
        // Compiling comes before saveNativeModState, so a compile failure throws before the new
        // flag is stored; the report is then built from that same compiled result.
        val newState = manager.loadState().copy(nativeModsEnabled = enabled)
        val compiled = manager.compileMods(newState)
        manager.stateStore.saveNativeModState(newState)
        val report = manager.buildReport(newState, compiled)
        JSONObject().put("ok", true).put("state", stateToJson(report)).toString()
    } catch (exception: Exception) {
        errorJsonWithState(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun setUnrestrictedModEnabled(
        modId: String,
        enabled: Boolean,
        allowUnrestricted: Boolean
    ): String = session.authorize() ?: try {
        // Unlike setModEnabled, this forwards allowUnrestricted as the third argument of
        // applyModChange.
        val newState = manager.applyModChange(modId, enabled, allowUnrestricted)
        JSONObject()
            .put("ok", true)
            .put("state", stateToJson(newState))
            .toString()
    } catch (exception: Exception) {
        errorJsonWithState(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun setModSettings(modId: String, valuesJson: String): String = session.authorize() ?: try {
        val input = JSONObject(valuesJson)
        // JSON null values become Kotlin null rather than being dropped. Example:
        // {"speed":3,"mode":null} becomes speed to 3 and mode to null.
        val values = input.keys().asSequence().associateWith { key ->
            input.get(key).takeIf { it != JSONObject.NULL }
        }
        val newState = manager.updateSettings(modId, values)
        JSONObject().put("ok", true).put("state", stateToJson(newState)).toString()
    } catch (exception: Exception) {
        errorJsonWithState(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun importPackage(): String = session.authorize() ?: try {
        // The reply only confirms that the picker was opened; nothing picked is part of this
        // reply.
        filePicker()
        JSONObject().put("ok", true).put("event", "pickerOpened").toString()
    } catch (exception: Exception) {
        errorJson(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun removePackage(modId: String): String = session.authorize() ?: try {
        // uninstallMod returns the state after removal, which is serialized directly.
        val newState = manager.uninstallMod(modId)
        JSONObject().put("ok", true).put("state", stateToJson(newState)).toString()
    } catch (exception: Exception) {
        errorJsonWithState(exception)
    }

    @JavascriptInterface
    @Synchronized
    fun openSettingsFrame(modId: String): String = session.authorize() ?: try {
        // The page is loaded before a token is claimed, so a load failure throws without claiming
        // one.
        val frame = manager.loadSettingsPage(modId, state)
        // A null token from claimFrameToken() is treated as another settings page still being open.
        // The error reply omits state.
        val token = session.claimFrameToken() ?: throw IllegalStateException("a mod settings page is already open")
        JSONObject()
            .put("ok", true)
            .put("token", token)
            .put("document", frame.document)
            .put("networkAllowed", frame.networkAllowed)
            .put("data", frame.data)
            .toString()
    } catch (exception: Exception) {
        errorJson(exception)
    }

    /**
     * Not gated by authorize; holding the matching token is enough. Locking the session makes the
     * compare and the clear one step for any code that also synchronizes on it. A null stored
     * token or a mismatch gives ok false, and a match clears the token, so a given token closes
     * the frame only once.
     */
    @JavascriptInterface
    fun closeSettingsFrame(token: String): String = JSONObject()
        .put("ok", synchronized(session) {
            // Constant-time comparison of the page token.
            if (session.token?.toByteArray(Charsets.UTF_8)?.let { MessageDigest.isEqual(it, token.toByteArray(Charsets.UTF_8)) } == true) {
                session.token = null
                true
            } else false
        })
        .toString()

    @JavascriptInterface
    @Synchronized
    fun getPreferredLanguage(): String =
        if (session.refusesCalls()) "" else manager.preferredLanguage()

    @JavascriptInterface
    @Synchronized
    fun setPreferredLanguage(language: String): String = session.authorize() ?: try {
        // The reply echoes the value returned by setPreferredLanguage, not the argument.
        JSONObject().put("ok", true).put("language", manager.setPreferredLanguage(language)).toString()
    } catch (exception: Exception) {
        errorJson(exception)
    }

    /**
     * Attaches a fresh report so the page can resync after a failure; if building it also fails,
     * runCatching yields null and the state key is dropped. A null exception message likewise
     * drops the error key.
     */
    private fun errorJsonWithState(exception: Exception): String = JSONObject()
        .put("ok", false)
        .put("error", exception.message)
        .put("state", runCatching { stateToJson(manager.report()) }.getOrNull())
        .toString()

    companion object {
        // "verified" is true for built-ins or a reviewed status; "unrestricted" requires a Java
        // component, no sandbox, and installed set to true, which built-ins never pass.
        private fun modToJson(
            mod: ModManifest,
            builtIn: Boolean,
            enabled: Boolean,
            status: ReviewStatus,
            packageSha256: String?,
            unrestrictedGranted: Boolean,
            settingValues: Map<String, String>,
            approvalOutdated: Boolean = false,
            javaSandboxed: Boolean = false,
            javaSandboxProblems: List<String> = emptyList(),
            installed: Boolean = false,
            savedSettings: Map<String, String> = emptyMap(),
            conflictingModIds: List<String>
        ) = JSONObject()
            .put("id", mod.id)
            .put("name", mod.name)
            .put("author", mod.author)
            .put("summary", mod.summary)
            .put("category", mod.category)
            .put("group", mod.group)
            .put("heavy", mod.heavy)
            .put("version", mod.version)
            .put("builtIn", builtIn)
            .put("installed", installed)
            .put("verified", builtIn || status == ReviewStatus.REVIEWED)
            .put("reviewStatus", status.name)
            .put("enabled", enabled)
            .put("packageHash", packageSha256)
            .put("unrestricted", mod.javaComponent != null && !javaSandboxed && installed)
            .put("javaSandboxed", javaSandboxed)
            .put("javaSandboxProblems", JSONArray(javaSandboxProblems))
            .put("unrestrictedGranted", unrestrictedGranted)
            .put("approvalOutdated", approvalOutdated)
            .put("javaEntrypoint", mod.javaComponent?.entrypoint)
            .put("localizations", JSONObject().apply {
                // Only the localized name and summary that are non-null are written, so a language
                // entry can be an empty object.
                mod.localizations.forEach { (language, localization) ->
                    put(
                        language,
                        JSONObject().apply {
                            localization.name?.let { put("name", it) }
                            localization.summary?.let { put("summary", it) }
                        }
                    )
                }
            })
            .put("basedOn", packageListToJson(mod.basedOn))
            .put("resolvedConflicts", JSONArray(mod.resolvedConflicts))
            .put("incompatible", JSONArray(
                (mod.compatibility.incompatible + conflictingModIds).toSortedSet()
            ))
            .put("supersedes", JSONArray(mod.compatibility.supersedes))
            .put("exports", JSONArray(mod.exports))
            .put("imports", JSONArray(mod.imports.map {
                JSONObject().put("mod", it.mod).put("symbols", JSONArray(it.symbols))
            }))
            .put("settings", mod.settings?.let { declaration ->
                JSONObject()
                    .put("page", declaration.page != null)
                    .put("fields", JSONArray(declaration.fields.map { field ->
                        // Saved values that no longer normalize fall back to the field default.
                        val current = savedSettings[field.key]?.let {
                            // A saved value that makes normalizeValue throw becomes null here,
                            // which triggers the fallback below.
                            runCatching { field.normalizeValue(it) }.getOrNull()
                        } ?: field.defaultValue
                        // The "default" key is filled with this current value, not necessarily the
                        // field's declared default.
                        val value = field.parseValue(current)
                        JSONObject()
                            .put("key", field.key)
                            .put("type", field.type.name)
                            .put("label", field.label)
                            .put("description", field.description)
                            .put("default", value)
                            .put("min", field.min?.toDouble())
                            .put("max", field.max?.toDouble())
                            .put("step", field.step?.toDouble())
                            .put("maxLength", field.maxLength)
                            .put("advanced", field.advanced)
                            .put("localizations", JSONObject().apply {
                                field.localizations.forEach { (language, localization) ->
                                    put(
                                        language,
                                        JSONObject()
                                            .put("label", localization.label)
                                            .put("description", localization.description)
                                            .put("options", JSONObject(localization.options.mapValues { it.value.label }))
                                    )
                                }
                            })
                            .put("options", field.options.takeIf { it.isNotEmpty() }?.let { options ->
                                JSONArray(options.filter { it.available() }.map {
                                    JSONObject().put("value", it.value).put("label", it.label)
                                })
                            })
                    }))
                    .put("values", JSONObject().apply {
                        // Values come from settingsFor, and a key missing there is filled from the
                        // field default before parsing.
                        declaration.fields.forEach { field ->
                            put(field.key, field.parseValue(settingValues[field.key] ?: field.defaultValue))
                        }
                    })
            })
            .put("hooks", JSONArray(mod.hooks.map { hook ->
                JSONObject()
                    .put("id", hook.id)
                    .put("mechanism", hook.mechanism.name)
                    .put("behavior", hook.behavior.name)
                    .put("caller", hook.callerLibrary)
                    .put("target", hook.targetLibrary)
                    .put("symbol", hook.symbol)
                    .put("offset", hook.offset?.toLong()?.toString(16)?.let { "0x$it" })
                    .put("length", hook.length)
            }))

        // Recurses once per nesting level of basedOn references.
        private fun packageListToJson(packages: List<ModPackageRef>): JSONArray {
            return JSONArray(packages.map {
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("author", it.author)
                    .put("basedOn", packageListToJson(it.basedOn))
            })
        }

        // Each override reports only its hook count, not the hook ids themselves.
        private fun previewToJson(preview: EnablePreview): String = JSONObject().put("ok", true)
            .put("preview", JSONObject()
                .put("required", JSONArray(preview.required))
                .put("enable", JSONArray(preview.enable))
                .put("suggested", JSONArray(preview.suggested))
                .put("supersededBy", JSONArray(preview.supersededBy))
                .put("overrides", JSONArray(preview.overrides.map {
                    JSONObject()
                        .put("modId", it.resolverId)
                        .put("targetId", it.targetId)
                        .put("hooks", it.hookIds.size)
                }))
                .put("problem", preview.problem))
            .toString()

        // Carries no state, unlike errorJsonWithState; a null message drops the error key.
        private fun errorJson(exception: Exception): String = JSONObject()
            .put("ok", false)
            .put("error", exception.message)
            .toString()
    }
}
