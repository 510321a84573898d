/*
 * Exposes the launcher's settings, module, translation, map and texture operations to JavaScript
 * in an Android WebView, and answers every call with a JSON string. Each entry point parses its
 * JSON arguments into typed values, hands them to the GameManager held in service, and serializes
 * the result with the companion helpers such as stateToJson, texturesToJson and findingToJson.
 * Every JavaScript entry point first asks busyGuard; while it reports busy, its message is
 * returned as is and nothing else runs. Three wrappers shape failures: runHandled attaches the
 * current state, runReporting sends only the message, and runReportingAll also catches Errors.
 * Most methods are @Synchronized on the bridge instance, so calls run one at a time, while a few
 * read-only or fire-and-forget calls skip the lock.
 */
package com.telbeno.mbwarband.game

import android.webkit.JavascriptInterface
import app.collect.listModPackages
import app.collect.scanModPackages
import app.launch.LaunchGate
import input.InputMode
import input.InputRouter
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript interface for the launcher UI.
 *
 * Every method returns a JSON string. While the launcher is busy the busy message is returned
 * instead; otherwise failures are reported as `ok: false` with the error message rather than
 * raised across the bridge.
 */
@Suppress("unused")
class GameManagerBridge(
    val service: GameManager,
    val busyGuard: LaunchGate,
    val inputCapture: InputRouter?,
    val storageAccessRequest: () -> Any?,
    val folderPicker: () -> Any?
) {
    /**
     * Changes nothing; the state is read and serialized inside runHandled, so a read failure still
     * comes back as ok false instead of an exception in the WebView.
     */
    @JavascriptInterface
    @Synchronized
    fun getState(): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.currentState())) }

    /**
     * The mode string goes to GameManager without any check here; whatever it rejects comes back
     * through runHandled as ok false with the message and, if readable, the current state.
     */
    @JavascriptInterface
    @Synchronized
    fun setControlMode(mode: String): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.setControlMode(mode))) }

    @JavascriptInterface
    @Synchronized
    fun setGameLanguage(language: String): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.setGameLanguage(language))) }

    /**
     * The bridge does not clamp percent; stateToJson only advertises 25 as the lower bound to the
     * UI under renderResolution.min.
     */
    @JavascriptInterface
    @Synchronized
    fun setRenderScale(percent: Int): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.setRenderScale(percent))) }

    /**
     * The patch name and flag are passed straight through, and the answer is the full state after
     * the change.
     */
    @JavascriptInterface
    @Synchronized
    fun setLaunchPatchEnabled(patch: String, enabled: Boolean): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.setLaunchPatchEnabled(patch, enabled))) }

    /**
     * Uses runReporting rather than runHandled, so a failure here carries only the message and no
     * state.
     */
    @JavascriptInterface
    @Synchronized
    fun getGraphicsPresets(): String = runReporting {
        // A new StorageConfig is built from the service's context and the service on each call;
        // nothing from an earlier call is reused.
        val presets = StorageConfig(service.context, service)
        // The same list is both serialized and given to findMatchingPreset, so the reported active
        // id always refers to one of the listed presets.
        val list = presets.getPresets()
        // Each preset carries its changes as kind, target, key and value; warning is added only
        // when the preset has one, and active becomes JSON null when no preset matches.
        JSONObject().put("ok", true)
            .put("presets", JSONArray(list.map { p ->
                JSONObject().put("id", p.id)
                    .put("changes", JSONArray(p.changes.map { c ->
                        JSONObject().put("kind", c.kind).put("target", c.target).put("key", c.key).put("value", c.value)
                    }))
                    .apply { p.warning?.let { put("warning", it) } }
            }))
            .put("active", presets.findMatchingPreset(list) ?: JSONObject.NULL)
    }

    /**
     * The preset is applied through a fresh StorageConfig, like getGraphicsPresets, and its return
     * value is not used.
     */
    @JavascriptInterface
    @Synchronized
    fun applyGraphicsPreset(id: String): String =
        runHandled { StorageConfig(service.context, service).applyPreset(id)
        // State is read after applyPreset has returned, so the answer already reflects the preset
        // just applied.
        JSONObject().put("ok", true).put("state", stateToJson(service.currentState())) }

    /**
     * Expects one flat JSON object mapping config keys to values, for example {"a":"1"}, and
     * applies all of them in one update.
     */
    @JavascriptInterface
    @Synchronized
    fun setGameConfig(changesJson: String): String = runHandled {
        // A body that is not a JSON object throws here, inside runHandled, before anything is
        // written.
        val json = JSONObject(changesJson)
        val changes = mutableMapOf<String, String>()
        // Keys come from the object itself, so getString never misses a key; the values are read
        // as text.
        for (key in json.keys()) changes[key] = json.getString(key)
        // The whole map goes to update in one call; an empty object passes an empty map.
        service.gameConfig.update(changes)
        // State is read again after the update so the UI sees the config entries as they now
        // stand.
        JSONObject().put("ok", true).put("state", stateToJson(service.currentState()))
    }

    /**
     * Resets the game config through GameManager and answers with the state it returns.
     */
    @JavascriptInterface
    @Synchronized
    fun resetGameConfig(): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.resetGameConfig())) }

    /**
     * Expects {"buttons":{name:int}, "sticks":{swap, invertLook, lookSensitivity, deadZone}};
     * every field is required, and a missing or unconvertible one throws JSONException inside
     * runHandled.
     */
    @JavascriptInterface
    @Synchronized
    fun setGamepadMapping(mappingJson: String): String = runHandled {
        // The body is parsed as a whole first, so a malformed document fails before any mapping is
        // read.
        val json = JSONObject(mappingJson)
        val buttonsJson = json.getJSONObject("buttons")
        val buttons = mutableMapOf<String, Int>()
        // Each button name maps to an integer code, e.g. {"attack":96} becomes attack to 96; an
        // empty buttons object gives an empty map.
        for (key in buttonsJson.keys()) buttons[key] = buttonsJson.getInt(key)
        val sticksJson = json.getJSONObject("sticks")
        // The GamepadSticks arguments are positional, two Booleans then two Ints, so reordering
        // them would compile and silently swap settings.
        val sticks = GamepadSticks(
            sticksJson.getBoolean("swap"),
            sticksJson.getBoolean("invertLook"),
            sticksJson.getInt("lookSensitivity"),
            sticksJson.getInt("deadZone")
        )
        // The service is called only after all parsing has succeeded, so a malformed mapping
        // changes nothing.
        JSONObject().put("ok", true).put("state", stateToJson(service.setGamepadMapping(buttons, sticks)))
    }

    /**
     * Takes a JSON array of custom orders and leaves its validation to
     * OrderPresets.parseCustomOrders.
     */
    @JavascriptInterface
    @Synchronized
    fun setCustomOrders(ordersJson: String): String = runHandled {
        // A body that is not a JSON array throws here; anything parseCustomOrders rejects comes
        // back as ok false with state.
        val orders = OrderPresets.parseCustomOrders(JSONArray(ordersJson))
        // The parsed orders replace the stored ones through GameManager, and the answer is the
        // resulting state.
        JSONObject().put("ok", true).put("state", stateToJson(service.setCustomOrders(orders)))
    }

    /**
     * Expects "inputs" and "mouse" objects and an optional "alternates" object; inputs and
     * alternates map action names to integer codes.
     */
    @JavascriptInterface
    @Synchronized
    fun setKeyboardMouseMapping(mappingJson: String): String = runHandled {
        val json = JSONObject(mappingJson)
        val inputsJson = json.getJSONObject("inputs")
        val inputs = mutableMapOf<String, Int>()
        // Every key of inputs becomes an entry; a value that is not an integer aborts the whole
        // call.
        for (key in inputsJson.keys()) inputs[key] = inputsJson.getInt(key)
        val alternates = mutableMapOf<String, Int>()
        // optJSONObject yields null when alternates is missing or not an object, which leaves the
        // alternates map empty instead of failing.
        val alternatesJson = json.optJSONObject("alternates")
        alternatesJson?.let { for (key in it.keys()) alternates[key] = it.getInt(key) }
        val mouseJson = json.getJSONObject("mouse")
        // MouseSettings takes sensitivity then invertY; both are required in the mouse object.
        val mouse = MouseSettings(mouseJson.getInt("sensitivity"), mouseJson.getBoolean("invertY"))
        // Inputs, alternates and mouse settings go to GameManager together, so they are applied as
        // one change.
        JSONObject().put("ok", true).put("state",
            stateToJson(service.setKeyboardMouseMapping(inputs, alternates, mouse)))
    }

    /** Touch-control settings and layout come from the launcher UI as one JSON document. */
    @JavascriptInterface
    @Synchronized
    fun setTouchControls(layoutJson: String): String = runHandled {
        // Expects a "controls" array and a "settings" object; both are required.
        val json = JSONObject(layoutJson)
        // The default layout is rebuilt on each call from the control catalog and keyed by id, so
        // every incoming control must match a known default.
        val defaults = TouchLayoutLoader.loadTouchLayout(
            service.context,
            KeyBindingCatalog.buildControlEntries(service.context)).controls.associateBy { it.id }
        // A missing controls key throws JSONException inside runHandled, and nothing is saved.
        val controlsJson = json.getJSONArray("controls")
        // The result keeps the order of the incoming array and holds only the controls that were
        // sent.
        val controls = (0 until controlsJson.length()).map { i ->
            val value = controlsJson.getJSONObject(i)
            val defaultId = value.getString("id")
            // An unknown id aborts the whole call, e.g. id "foo" answers ok false with "unknown
            // touch control 'foo'".
            val base = defaults[defaultId] ?: throw IllegalArgumentException("unknown touch control '$defaultId'")
            // copy keeps everything the UI cannot set from the default, such as variants and
            // labels; x, y, size and shown are required, always and toggle fall back to the
            // default, assignedAction is only taken for assignable controls, and customLabel only
            // when isModControl holds, the same test stateToJson sends as labelEditable.
            base.copy(
                x = value.getInt("x"),
                y = value.getInt("y"),
                size = value.getInt("size"),
                shown = value.getBoolean("shown"),
                always = value.optBoolean("always", base.always),
                toggle = value.optBoolean("toggle", base.toggle),
                assignedAction = if (base.assignable) value.optString("assignedAction", base.assignedAction) else base.assignedAction,
                customLabel = if (with(TouchLayoutLoader) { base.id.isModControl(base.assignable) }) value.optString("customLabel", base.customLabel) else base.customLabel
            )
        }
        // Settings without a value throw unless read with a fallback: twoFingerAttack true,
        // fastTravelSpeed 10, brightness 100, and false for directionalShield, characterView,
        // touchAssist and attackPad.
        val settingsJson = json.getJSONObject("settings")
        // Named arguments keep each JSON field tied to its setting even though many share the same
        // type.
        val settings = TouchControlSettings(
            lookSensitivity = settingsJson.getInt("lookSensitivity"),
            invertLook = settingsJson.getBoolean("invertLook"),
            aimSensitivity = settingsJson.getInt("aimSensitivity"),
            invertAttackX = settingsJson.getBoolean("invertAttackX"),
            holdToAim = settingsJson.getBoolean("holdToAim"),
            twoFingerAttack = settingsJson.optBoolean("twoFingerAttack", true),
            directionalShield = settingsJson.optBoolean("directionalShield", false),
            stickSize = settingsJson.getInt("stickSize"),
            fixedStick = settingsJson.getBoolean("fixedStick"),
            stickX = settingsJson.getInt("stickX"),
            stickY = settingsJson.getInt("stickY"),
            mapSpeed = settingsJson.getInt("mapSpeed"),
            fastTravelSpeed = settingsJson.optInt("fastTravelSpeed", 10),
            characterView = settingsJson.optBoolean("characterView", false),
            touchAssist = settingsJson.optBoolean("touchAssist", false),
            attackPad = settingsJson.optBoolean("attackPad", false),
            opacity = settingsJson.getInt("opacity"),
            brightness = settingsJson.optInt("brightness", 100),
            theme = settingsJson.getString("theme")
        )
        // Controls and settings are stored in one call, after every control and setting has
        // parsed.
        JSONObject().put("ok", true).put("state",
            stateToJson(service.setTouchControls(controls, settings)))
    }

    /**
     * Expects a JSON array of buttons, each with name, keyCode, x, y and size, all required.
     */
    @JavascriptInterface
    @Synchronized
    fun setTouchLayout(layoutJson: String): String = runHandled {
        val json = JSONArray(layoutJson)
        // Buttons keep the order of the array; an empty array stores an empty layout.
        val buttons = (0 until json.length()).map { i ->
            val entry = json.getJSONObject(i)
            // A missing field or a wrong type in any entry throws, so a bad entry rejects the
            // whole layout.
            TouchButtonLayout(
                name = entry.getString("name"),
                keyCode = entry.getInt("keyCode"),
                x = entry.getInt("x"),
                y = entry.getInt("y"),
                size = entry.getInt("size")
            )
        }
        // The layout is stored through GameManager and the answer is the state it returns.
        JSONObject().put("ok", true).put("state", stateToJson(service.setTouchLayout(buttons)))
    }

    /**
     * This returns nothing, so a busy refusal is silent to the UI. With no InputRouter the call
     * does nothing.
     */
    @JavascriptInterface
    fun setGamepadCapture(enabled: Boolean) { if (busyGuard.isBusy()) { return }
        // Disabling always sets OFF, whatever the current mode, so turning gamepad capture off
        // also ends keyboard capture if that was on.
        this.inputCapture?.let { it.mode = if (enabled) InputMode.GAMEPAD else InputMode.OFF }
    }

    /**
     * Same as setGamepadCapture but for keyboard capture, with a silent return when busy and no
     * effect without an InputRouter.
     */
    @JavascriptInterface
    fun setKeyboardCapture(enabled: Boolean) { if (busyGuard.isBusy()) { return }
        // Disabling sets OFF from any mode, including GAMEPAD.
        this.inputCapture?.let { it.mode = if (enabled) InputMode.KEYBOARD else InputMode.OFF }
    }

    /**
     * Not synchronized and not wrapped; it only starts the picker and answers at once.
     */
    @JavascriptInterface
    fun pickGameFolder(): String {
        // While busy, the busy message is returned and the picker is not opened.
        busyGuard.busyMessage()?.let { return it }
        // The picker's return value is not used.
        this.folderPicker()
        // pending true tells the UI that no folder has been chosen yet; this answer carries no
        // state.
        return JSONObject().put("ok", true).put("pending", true).toString()
    }

    /**
     * Marks storage access as requested, then starts the request, answering without state.
     */
    @JavascriptInterface
    fun requestStorageAccess(): String {
        busyGuard.busyMessage()?.let { return it }
        // The static flag is set before the callback runs, so it is already set while the request
        // is in progress.
        StorageConfig.accessRequested = true
        this.storageAccessRequest()
        return JSONObject().put("ok", true).toString()
    }

    /**
     * After choosing the folder, applyStorageDefault may start a storage-access request and clear
     * the storage prompt in the returned state.
     */
    @JavascriptInterface
    @Synchronized
    fun chooseGameFolder(kind: String): String = runHandled { val state = applyStorageDefault(service.chooseGameFolder(kind))
        JSONObject().put("ok", true).put("state", stateToJson(state)) }

    /**
     * Sets the shared folderDeferred flag and answers with the state read afterwards.
     */
    @JavascriptInterface
    @Synchronized
    fun deferGameFolder(): String = runHandled { StorageConfig.folderDeferred = true
        // The state is read after the flag is set, so it reflects the deferral.
        JSONObject().put("ok", true).put("state", stateToJson(service.currentState())) }

    /**
     * Resets the game folder through GameManager and answers with the state it returns.
     */
    @JavascriptInterface
    @Synchronized
    fun resetGameFolder(): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.resetGameFolder())) }

    /**
     * Code, name and copyBase are passed through unchanged; any rejection comes back as ok false
     * with state.
     */
    @JavascriptInterface
    @Synchronized
    fun addLanguage(code: String, name: String, copyBase: Boolean): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.addLanguage(code, name, copyBase))) }

    /**
     * The raw input string goes to GameManager as is; the answer is the updated state.
     */
    @JavascriptInterface
    @Synchronized
    fun addCustomKey(input: String): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.addCustomKey(input))) }

    /**
     * Rearranges the game folder through GameManager and answers with the state it returns.
     */
    @JavascriptInterface
    @Synchronized
    fun arrangeGameFolder(): String =
        runHandled { JSONObject().put("ok", true).put("state", stateToJson(service.arrangeGameFolder())) }

    /**
     * Answers with the module's patches and their statuses after applying one patch; a failure
     * carries only the message.
     */
    @JavascriptInterface
    @Synchronized
    fun applyModulePatch(moduleId: String, patchId: String): String = runReporting {
        // Each patch gives its id, its description as a JSON object and its status as the enum
        // name, the same shape as getModulePatches.
        JSONObject().put("ok", true).put("patches", JSONArray(service.applyModulePatch(moduleId, patchId).map { p ->
            JSONObject().put("id", p.patch.patchId).put("description", JSONObject(p.patch.description)).put("status", p.status.name)
        }))
    }

    /**
     * Applies one localization finding and answers with the language, all findings and an optional
     * note.
     */
    @JavascriptInterface
    @Synchronized
    fun applyModuleLocalization(moduleId: String, findingId: String): String = runReporting {
        // Unlike undoModuleLocalization, the apply step is not wrapped in updateLocalization here.
        val result = service.applyModuleLocalization(moduleId, findingId)
        // note is added only when the result has one; findings use findingToJson, so each reports
        // whether it can be undone.
        JSONObject().put("ok", true).put("language", result.language)
            .put("findings", JSONArray(result.findings.map { findingToJson(it) }))
            .apply { result.note?.let { put("note", it) } }
    }

    /**
     * Undoes one applied finding; answers in the same shape as applyModuleLocalization.
     */
    @JavascriptInterface
    @Synchronized
    fun undoModuleLocalization(moduleId: String, findingId: String): String = runReporting {
        // The undo runs inside service.updateLocalization, and its result is what this call
        // reports.
        val result = service.updateLocalization {
            service.moduleLocalization(moduleId).undo(findingId)
        }
        // Same fields as the apply call, so the UI can treat both answers alike.
        JSONObject().put("ok", true).put("language", result.language)
            .put("findings", JSONArray(result.findings.map { findingToJson(it) }))
            .apply { result.note?.let { put("note", it) } }
    }

    /**
     * Selects a module and answers with the full state after the change.
     */
    @JavascriptInterface
    @Synchronized
    fun selectModule(moduleId: String): String = runHandled {
        JSONObject().put("ok", true).put("state", stateToJson(service.selectModule(moduleId)))
    }

    /**
     * Scans the module's folder directly for mod packages and reports them with the allowed flag.
     */
    @JavascriptInterface
    @Synchronized
    fun getModuleMods(moduleId: String): String = runReporting {
        // The module's canonical path is used, so the scan sees the real folder behind any links.
        val file = File(service.findModule(moduleId).canonicalPath)
        // scanModPackages gives both the package list and the allowed flag, unlike the count from
        // listModPackages in stateToJson.
        val inspection = scanModPackages(service.context, file)
        // Each mod gives its name and version; allowed becomes JSON null when the inspection has
        // no value for it.
        JSONObject().put("ok", true)
            .put("mods", JSONArray(inspection.mods.map { m ->
                JSONObject().put("name", m.name).put("version", m.version)
            }))
            .put("allowed", inspection.allowed ?: JSONObject.NULL)
    }

    /**
     * Changes the allowed flag and answers in the same shape as getModuleMods so the UI can reuse
     * its rendering.
     */
    @JavascriptInterface
    @Synchronized
    fun setModuleModsAllowed(moduleId: String, allowed: Boolean): String = runReporting {
        // The inspection returned by GameManager after the change is what gets reported.
        val inspection = service.setModuleModsAllowed(moduleId, allowed)
        JSONObject().put("ok", true)
            .put("mods", JSONArray(inspection.mods.map { m ->
                JSONObject().put("name", m.name).put("version", m.version)
            }))
            .put("allowed", inspection.allowed ?: JSONObject.NULL)
    }

    /**
     * Reports the language, the selected font, the automatic choice and the options for one
     * module.
     */
    @JavascriptInterface
    @Synchronized
    fun getModuleFonts(moduleId: String): String = runReporting {
        val fonts = service.moduleFonts(moduleId)
        // automatic becomes JSON null when there is none, and options is sent as a plain array.
        JSONObject().put("ok", true)
            .put("language", fonts.language)
            .put("selected", fonts.selected)
            .put("automatic", fonts.automatic ?: JSONObject.NULL)
            .put("options", JSONArray(fonts.options))
    }

    /**
     * Stores a font choice and answers in the same shape as getModuleFonts.
     */
    @JavascriptInterface
    @Synchronized
    fun setModuleFont(moduleId: String, choice: String): String = runReporting {
        // The font state returned after the change is what gets serialized.
        val fonts = service.setModuleFont(moduleId, choice)
        JSONObject().put("ok", true)
            .put("language", fonts.language)
            .put("selected", fonts.selected)
            .put("automatic", fonts.automatic ?: JSONObject.NULL)
            .put("options", JSONArray(fonts.options))
    }

    /**
     * Goes through readMapsJson, which does its own busy check and error reporting.
     */
    @JavascriptInterface
    @Synchronized
    fun getDownloadedMaps(): String =
        readMapsJson(service::readDownloadedMaps)

    /**
     * The answer lists the maps as returned by deleteDownloadedMap, in the same shape as
     * getDownloadedMaps.
     */
    @JavascriptInterface
    @Synchronized
    fun deleteDownloadedMap(id: String): String =
        readMapsJson { service.deleteDownloadedMap(id) }

    /**
     * runReportingAll also catches Errors, so a failing check that throws an Error still answers
     * with ok false.
     */
    @JavascriptInterface
    @Synchronized
    fun checkResources(): String = runReportingAll {
        JSONObject().put("ok", true).put("check",
            resourceVerificationJson(service.checkResources()))
    }

    /**
     * Not synchronized, so it can answer while another synchronized call holds the bridge lock; it
     * only reads the stored check state.
     */
    @JavascriptInterface
    fun getResourceCheck(): String = runReportingAll {
        // Reports service.resourceCheck.state as it is, whether or not a check is running.
        JSONObject().put("ok", true).put("check",
            resourceVerificationJson(service.resourceCheck.state))
    }

    @JavascriptInterface
    @Synchronized
    fun analyzeTextures(): String = runReportingAll {
        // Every texture call answers with the whole texture state from texturesToJson.
        JSONObject().put("ok", true).put("textures", texturesToJson(service.analyzeTextures()))
    }

    @JavascriptInterface
    @Synchronized
    fun buildTextureCache(): String = runReportingAll {
        // Builds the cache through GameManager and reports the texture state it returns.
        JSONObject().put("ok", true).put("textures", texturesToJson(service.buildTextureCache()))
    }

    @JavascriptInterface
    @Synchronized
    fun checkTextureCache(): String = runReportingAll {
        // Checks the cache through GameManager and reports the texture state it returns.
        JSONObject().put("ok", true).put("textures", texturesToJson(service.checkTextureCache()))
    }

    @JavascriptInterface
    @Synchronized
    fun getTextureState(): String = runReportingAll {
        // Changes nothing; reports the current texture state.
        JSONObject().put("ok", true).put("textures", texturesToJson(service.textureState()))
    }

    /**
     * format, source and maxSize are required; exceptionSize and logMemory fall back to the
     * current settings.
     */
    @JavascriptInterface
    @Synchronized
    fun setTextureSettings(settingsJson: String): String = runReportingAll {
        val json = JSONObject(settingsJson)
        // The current settings are read first so that omitted fields keep their present values.
        val current = service.textures.currentSettings()
        // source must match the id of a TextureSourceKind entry, and exceptionSize that of an
        // ExceptionSize entry; a missing or blank exceptionSize keeps the current one, e.g. a body
        // with only format, source and maxSize keeps both exceptionSize and logMemory.
        val settings = TextureSettings(
            format = json.getString("format"),
            source = TextureSourceKind.entries.firstOrNull { it.id == json.getString("source") } ?: throw IllegalArgumentException("unknown texture source"),
            maxSize = json.getInt("maxSize"),
            exceptionSize = json.optString("exceptionSize").takeIf(String::isNotEmpty)?.let { value ->
                ExceptionSize.entries.firstOrNull { it.id == value } ?: throw IllegalArgumentException("unknown texture exception size")
            } ?: current.exceptionSize,
            logMemory = json.optBoolean("logMemory", current.logMemory)
        )
        // The new settings are stored and the texture state is reported.
        JSONObject().put("ok", true).put("textures", texturesToJson(service.setTextureSettings(settings)))
    }

    /**
     * Only asks the running conversion to stop; it does not wait for it.
     */
    @JavascriptInterface
    @Synchronized
    fun cancelTextureCache(): String = runReportingAll {
        // Raises a shared flag in TextureConversion rather than going through GameManager.
        TextureConversion.cancelRequested.set(true)
        // The state is read right away, so progress may still show running.
        JSONObject().put("ok", true).put("textures", texturesToJson(service.textureState()))
    }

    @JavascriptInterface
    @Synchronized
    fun clearTextureCache(): String = runReportingAll {
        // Clears the cache through GameManager and reports the texture state it returns.
        JSONObject().put("ok", true).put("textures", texturesToJson(service.clearTextureCache()))
    }

    /**
     * Not synchronized; replaces the launcher's source texts as a whole.
     */
    @JavascriptInterface
    fun setLauncherSource(englishJson: String): String = runReporting {
        val json = JSONObject(englishJson)
        // Every key becomes an entry read with optString, e.g. {"play":"Play"} maps play to Play;
        // keys not sent are dropped.
        LanguageRegistry.sourceTexts = json.keys().asSequence().associateWith(json::optString)
        // The answer is only ok, without state.
        JSONObject().put("ok", true)
    }

    /**
     * Not synchronized; returns the launcher texts for one language code.
     */
    @JavascriptInterface
    fun getLauncherTexts(code: String): String = runReporting {
        // The texts map from LanguageRegistry is wrapped in a JSON object under texts.
        JSONObject().put("ok", true).put("texts",
            JSONObject(LanguageRegistry.textsFor(service.context, code)))
    }

    /**
     * Lists the module's patches without changing them, in the same shape as applyModulePatch.
     */
    @JavascriptInterface
    @Synchronized
    fun getModulePatches(moduleId: String): String = runReporting {
        // status is the enum name; description is wrapped in a JSONObject.
        JSONObject().put("ok", true).put("patches", JSONArray(service.modulePatches(moduleId).map { p ->
            JSONObject().put("id", p.patch.patchId).put("description", JSONObject(p.patch.description)).put("status", p.status.name)
        }))
    }

    /**
     * Scans the module's localization and answers with the language, findings and optional note.
     */
    @JavascriptInterface
    @Synchronized
    fun getModuleLocalization(moduleId: String): String = runReporting {
        val result = service.moduleLocalization(moduleId).scan(null)
        // The answer matches applyModuleLocalization and undoModuleLocalization, so the UI can
        // show all three alike.
        JSONObject().put("ok", true).put("language", result.language)
            .put("findings", JSONArray(result.findings.map { findingToJson(it) }))
            .apply { result.note?.let { put("note", it) } }
    }

    /**
     * Reports the translation settings, the default prompt, the source languages and the progress
     * for one module.
     */
    @JavascriptInterface
    @Synchronized
    fun getAiTranslation(moduleId: String, source: String, target: String, allFiles: Boolean, forceLocal: Boolean): String =
        runReporting {
            // An empty source becomes null before it reaches view; target, allFiles and forceLocal
            // pass through unchanged.
            val view = service.translation(moduleId)
                .view(source.ifEmpty { null }, target, allFiles, forceLocal)
            // keySaved only reports whether an API key is stored; the key itself is never put in
            // the answer, and file becomes JSON null when there is none.
            JSONObject().put("ok", true)
                .put("settings", JSONObject()
                    .put("endpoint", view.settings.endpoint).put("model", view.settings.model)
                    .put("mode", view.settings.mode.name).put("chunkSize", view.settings.chunkSize)
                    .put("prePrompt", view.settings.prePrompt)
                    .put("notes", view.settings.notes).put("local", view.settings.local)
                    .put("keySaved", view.settings.apiKey.isNotEmpty()))
                .put("defaultPrePrompt", DEFAULT_PRE_PROMPT)
                .put("sources", JSONArray(view.sources.map { code ->
                    JSONObject().put("id", code).put("code", ModuleDataLoader.languageCode(code))
                }))
                .put("progress", JSONObject()
                    .put("source", view.progress.source).put("target", view.progress.target)
                    .put("total", view.progress.total).put("done", view.progress.done)
                    .put("running", view.progress.running).put("file", view.progress.file ?: JSONObject.NULL)
                    .put("stats", view.progress.stats.toJson()))
        }

    /**
     * Parses translation settings from the body and saves them; the answer carries only ok.
     */
    @JavascriptInterface
    @Synchronized
    fun saveAiTranslationSettings(settingsJson: String): String = runReporting {
        // The settings are parsed by the service, so the same parser serves this call and
        // startAiTranslation.
        val stored = service.parseAiSettings(JSONObject(settingsJson))
        // Saving goes through the GameManager companion with the service's context.
        GameManager.saveAiSettings(service.context, stored)
        JSONObject().put("ok", true)
    }

    @JavascriptInterface
    @Synchronized
    fun startAiTranslation(moduleId: String, requestJson: String): String = runReporting {
        // source and target are required; launcher and untranslated default to false when absent.
        val request = JSONObject(requestJson)
        // The translation settings are parsed from the same request object that carries source and
        // target.
        val view = service.startAiTranslation(moduleId, request.getString("source"),
            request.getString("target"), request.optBoolean("launcher"),
            request.optBoolean("untranslated"), service.parseAiSettings(request))
        // Same answer shape as getAiTranslation, so the UI can show progress at once.
        JSONObject().put("ok", true)
            .put("settings", JSONObject()
                .put("endpoint", view.settings.endpoint).put("model", view.settings.model)
                .put("mode", view.settings.mode.name).put("chunkSize", view.settings.chunkSize)
                .put("prePrompt", view.settings.prePrompt)
                .put("notes", view.settings.notes).put("local", view.settings.local)
                .put("keySaved", view.settings.apiKey.isNotEmpty()))
            .put("defaultPrePrompt", DEFAULT_PRE_PROMPT)
            .put("sources", JSONArray(view.sources.map { code ->
                JSONObject().put("id", code).put("code", ModuleDataLoader.languageCode(code))
            }))
            .put("progress", JSONObject()
                .put("source", view.progress.source).put("target", view.progress.target)
                .put("total", view.progress.total).put("done", view.progress.done)
                .put("running", view.progress.running).put("file", view.progress.file ?: JSONObject.NULL)
                .put("stats", view.progress.stats.toJson()))
    }

    @JavascriptInterface
    @Synchronized
    fun stopAiTranslation(moduleId: String, target: String): String = runReporting {
        // Stops translation for one target and reports the view returned afterwards.
        val view = service.stopAiTranslation(moduleId, target)
        // Same answer shape as getAiTranslation and startAiTranslation.
        JSONObject().put("ok", true)
            .put("settings", JSONObject()
                .put("endpoint", view.settings.endpoint).put("model", view.settings.model)
                .put("mode", view.settings.mode.name).put("chunkSize", view.settings.chunkSize)
                .put("prePrompt", view.settings.prePrompt)
                .put("notes", view.settings.notes).put("local", view.settings.local)
                .put("keySaved", view.settings.apiKey.isNotEmpty()))
            .put("defaultPrePrompt", DEFAULT_PRE_PROMPT)
            .put("sources", JSONArray(view.sources.map { code ->
                JSONObject().put("id", code).put("code", ModuleDataLoader.languageCode(code))
            }))
            .put("progress", JSONObject()
                .put("source", view.progress.source).put("target", view.progress.target)
                .put("total", view.progress.total).put("done", view.progress.done)
                .put("running", view.progress.running).put("file", view.progress.file ?: JSONObject.NULL)
                .put("stats", view.progress.stats.toJson()))
    }

    @JavascriptInterface
    @Synchronized
    fun zipAiTranslation(moduleId: String, target: String): String = runReporting {
        // The path returned by zipAiTranslation is sent as is.
        JSONObject().put("ok", true).put("path",
            service.zipAiTranslation(moduleId, target))
    }

    /** Runs [read] and reports the downloaded maps it returns. */
    fun readMapsJson(read: () -> DownloadedMapsState): String {
        // Has its own busy check because it does not go through the shared wrappers.
        busyGuard.busyMessage()?.let { return it }
        return try {
            // The read runs inside try, so a failing read or delete turns into ok false.
            val maps = read()
            // Each map gives id, name, bytes, modified and recovered, alongside the directory,
            // pendingLocation and gameRunning flags.
            JSONObject().put("ok", true)
                .put("directory", maps.directory)
                .put("pendingLocation", maps.pendingLocation)
                .put("gameRunning", maps.gameRunning)
                .put("maps", JSONArray(maps.maps.map { map ->
                    JSONObject().put("id", map.id).put("name", map.name)
                        .put("bytes", map.bytes).put("modified", map.modified)
                        .put("recovered", map.recovered)
                }))
                .toString()
        } catch (error: Exception) {
            // Falls back to mapsReadFailed when the exception has no message, so error is always
            // present in this answer.
            JSONObject().put("ok", false).put("error", error.message ?: "mapsReadFailed").toString()
        }
    }

    /**
     * Without storage access and without a custom folder, storage access is requested right
     * away and the storage prompt is dropped from the returned state.
     */
    fun applyStorageDefault(state: GameManagerState): GameManagerState {
        // Returns the state unchanged when access is granted or the choice is custom; e.g. granted
        // false with no choice starts a request and clears the prompt.
        if (state.storage.granted || state.storage.choice == "custom") return state

        // The flag is set before the callback, the same order as requestStorageAccess.
        StorageConfig.accessRequested = true
        storageAccessRequest()
        // Only needed is cleared; every other storage field is kept.
        val storage = state.storage.copy(needed = false)
        return state.copy(storage = storage)
    }

    /** Reports failures together with the current state, if that can still be read. */
    private fun runHandled(block: () -> JSONObject): String {
        // While busy, busyGuard's message is returned as is.
        busyGuard.busyMessage()?.let { return it }
        return try {
            // Serializes the block's JSON only after it finishes, so a throw partway through
            // yields no partial answer.
            block().toString()
        } catch (error: Exception) {
            // With Android's org.json, putting null removes the key, so a null message omits
            // error, and a state that also fails to read omits state.
            JSONObject().put("ok", false).put("error", error.message)
                .put("state", runCatching { stateToJson(service.currentState()) }.getOrNull())
                .toString()
        }
    }

    /** Reports failures with their message only. */
    private fun runReporting(block: () -> JSONObject): String {
        // While busy, busyGuard's message is returned as is.
        busyGuard.busyMessage()?.let { return it }
        return try {
            block().toString()
        } catch (error: Exception) {
            // Catches Exception only; an Error still propagates out of the bridge.
            JSONObject().put("ok", false).put("error", error.message).toString()
        }
    }

    /** Like [runReporting], but also reports errors that are not exceptions. */
    private fun runReportingAll(block: () -> JSONObject): String {
        // While busy, busyGuard's message is returned as is.
        busyGuard.busyMessage()?.let { return it }
        return try {
            block().toString()
        } catch (error: Throwable) {
            // Throwable also covers Errors such as OutOfMemoryError, which then answer as ok
            // false.
            JSONObject().put("ok", false).put("error", error.message).toString()
        }
    }

    /**
     * Companion helpers turn results into JSON without a bridge instance, and stateToJson is also
     * used inside the wrappers' failure paths.
     */
    companion object {
        /** An applied finding can be undone unless it is a migration. */
        fun findingToJson(localization: LocalizationFinding): JSONObject {
            // undoable is true only for an APPLIED finding whose kind is not MIGRATION, e.g.
            // APPLIED with MIGRATION gives false.
            val applied = localization.state == ModAvailability.APPLIED
            val kind = localization.kind
            // label and reason are added only when present; files is sent as an array.
            return JSONObject().put("id", localization.id).put("kind", kind.name)
                .put("language", localization.language).put("state", localization.state.name)
                .put("count", localization.count).put("files", JSONArray(localization.files))
                .put("undoable", applied && kind != TranslationIssueKind.MIGRATION)
                .apply { localization.label?.let { put("label", it) } }
                .apply { localization.reason?.let { put("reason", it) } }
        }

        /**
         * Builds the check JSON: running is always present, and report only when a report exists.
         */
        private fun resourceVerificationJson(check: ResourceCheckState): JSONObject {
            val json = JSONObject().put("running", check.running)
            // With no report, the report key is left out entirely rather than set to JSON null.
            check.report?.let { report ->
                json.put("report", JSONObject().put("failed", report.failed).put("loadedBrfs", report.loadedBrfs)
                    .put("checkedMeshes", report.checkedMeshes).put("missingBrfs", JSONArray(report.missingBrfs))
                    .put("fallbackBrfs", JSONArray(report.fallbackBrfs))
                    .put("groups", JSONArray(report.groups.map { group ->
                        JSONObject().put("kind", group.kind).put("names", JSONArray(group.names))
                    })))
            }
            // The same object carries running and, if present, the report.
            return json
        }

        /**
         * Serializes texture settings, allowed formats and sizes, cache status, progress,
         * inspection, audit and recognition; missing reports become JSON null rather than being
         * left out.
         */
        fun texturesToJson(textures: TextureState): JSONObject = JSONObject()
            .put("format", textures.settings.format).put("source", textures.settings.source.id)
            .put("maxSize", textures.settings.maxSize).put("exceptionSize", textures.settings.exceptionSize.id)
            .put("logMemory", textures.settings.logMemory)
            .put("formats", JSONArray(TextureCache.formats)).put("maxSizes", JSONArray(TextureCache.maxSizes))
            .put("resolvedFormat", textures.status.format)
            .put("checking", textures.status.checking)
            // Unknown before the first check (no format yet), while checking or while any scope is still unknown.
            .put("ready", (if (textures.status.format != null && !textures.status.checking && textures.status.scopes.all { it.ready != null })
                textures.status.scopes.all { it.ready == true } else null) ?: JSONObject.NULL)
            .put("cacheBytes", textures.status.cacheBytes ?: JSONObject.NULL)
            .put("scopes", JSONArray(textures.status.scopes.map { scope ->
                JSONObject().put("scope", scope.scope).put("ready", scope.ready ?: JSONObject.NULL)
            }))
            .put("progress", JSONObject().put("running", textures.progress.running)
                .put("done", textures.progress.done).put("total", textures.progress.total)
                .put("failed", textures.progress.failed))
            .put("inspection", JSONObject().put("running", textures.inspection.running).put("failed", textures.inspection.failed)
                .put("report", textures.inspection.report?.let {
                    // The inspection report gives its summary, how many were inspected and its
                    // evidence as an array.
                    JSONObject().put("summary", it.summary).put("inspected", it.inspected)
                        .put("evidence", JSONArray(it.evidence))
                } ?: JSONObject.NULL))
            .put("audit", JSONObject().put("running", textures.audit.running)
                .put("report", textures.audit.report?.let {
                    // The audit report lists unused files and bytes, missing textures and data,
                    // traces and per-scope counts.
                    JSONObject().put("failed", it.failed).put("unusedFiles", it.unusedFiles)
                    .put("unusedBytes", it.unusedBytes)
                    .put("missingTextures", JSONArray(it.missingTextures))
                    .put("missingData", JSONArray(it.missingData))
                    .put("wseTraces", JSONArray(it.wseTraces))
                    .put("scopes", JSONArray(it.scopes.map { scope ->
                        JSONObject().put("scope", scope.scope).put("ready", scope.ready)
                            .put("skipped", scope.skipped).put("missing", scope.missing)
                    }))
                } ?: JSONObject.NULL))
            .put("recognition", JSONObject().put("running", textures.recognition.running)
                .put("data", textures.recognition.data?.let {
                    // Recognition data reports counts by origin and what is missing, including
                    // music, sounds and textures.
                    JSONObject().put("bundle", it.bundle).put("android", it.android)
                        .put("pc", it.pc).put("other", it.other)
                        .put("missing", it.missing)
                        .put("missingMusic", it.missingMusic)
                        .put("missingSounds", it.missingSounds)
                        .put("texturesHd", it.texturesHd)
                        .put("unpackedTextures", it.unpackedTextures)
                }
                    ?: JSONObject.NULL)
                .put("library", textures.recognition.library?.let {
                    // A library without a label sends JSON null for label next to its supported
                    // flag.
                    JSONObject().put("label", it.label ?: JSONObject.NULL).put("supported", it.supported)
                }
                    ?: JSONObject.NULL))

        /**
         * The {source} and {target} tokens are left unresolved here; the bridge only sends this
         * text to the UI as defaultPrePrompt.
         */
        private const val DEFAULT_PRE_PROMPT =
            "You localize Mount & Blade: Warband, a medieval sandbox RPG in Calradia (feudal kingdoms, lords, ladies, mercenaries, bandits), from {source} to {target}.\n- Natural {target} of a published game: period wording, no modern slang, no calques.\n- Nobles formal, commoners plain, bandits rough; keep forms of address consistent.\n- Names of people, places and factions: transliterate if the script differs, never translate their meaning; follow the glossary.\n- Keep meaning, tone and humour; add, explain, omit or censor nothing; never make the game sound easier or harder.\n- Buttons, labels and menu options: about the original's length.\n- Placeholders become names, numbers or text: keep each sentence grammatical with them."

        /**
         * Serializes the whole GameManagerState; the UI receives all of it on each state-returning
         * call.
         */
        fun stateToJson(state: GameManagerState): JSONObject {
            // Nullable values differ in output: choice, root, suggestedPatch and mobilePatch
            // result use JSON null, while languagePack, gameConfig error and defaults are omitted
            // when null, since org.json drops keys put with null; renderResolution.min 25 and the
            // custom-order limits 8, 6 and 24 are constants sent to the UI.
            return JSONObject()
                .put("cacheRoot", state.cacheRoot)
                .put("gameLanguage", state.gameLanguage)
                .put("gameLanguageAutomatic", state.gameLanguageAutomatic)
                .put("availableLanguages", JSONArray(state.availableLanguages))
                .put("gameLanguageTranslated", state.gameLanguageTranslated)
                .put("aiGameMarks", JSONObject(state.aiGameMarks))
                .put("aiLauncherMarks", JSONObject(state.aiLauncherMarks))
                .put("launcherLanguages", JSONArray().apply {
                    // Each launcher language gives its code, name and translated flag.
                    for (language in state.launcherLanguages) put(JSONObject()
                        .put("code", language.code).put("name", language.name)
                        .put("translated", language.translated))
                })
                .put("launchPatches", JSONObject(state.launchPatches))
                .put("refreshRate", state.refreshRate)
                .put("renderResolution", JSONObject()
                    .put("percent", state.renderResolution.percent)
                    .put("min", 25)
                    .put("width", state.renderResolution.width)
                    .put("height", state.renderResolution.height))
                .put("storage", JSONObject()
                    .put("granted", state.storage.granted)
                    .put("dataFound", state.storage.dataFound)
                    .put("dataDetected", state.storage.dataDetected)
                    .put("pcSetup", state.storage.pcSetup)
                    .put("choice", state.storage.choice ?: JSONObject.NULL)
                    .put("root", state.storage.root ?: JSONObject.NULL)
                    .put("prompt", state.storage.needed))
                .put("suggestChannel", GameStorage.suggestionDue)
                .put("languagePack", state.languagePack?.let(::findingToJson))
                .put("suggestedPatch", state.suggestedPatch?.let { patch ->
                    JSONObject().put("id", patch.patchId).put("description", JSONObject(patch.description))
                } ?: JSONObject.NULL)
                .put("mobilePatch", JSONObject()
                    .put("offered", state.mobilePatchOffered)
                    .put("result", state.mobilePatchResult?.let { result ->
                        JSONObject().put("files", result.fileCount)
                            .put("patched", result.patchedCount)
                            .put("kept", result.keptCount)
                    } ?: JSONObject.NULL))
                .put("gameConfig", JSONObject()
                    .put("path", state.gameConfig.path)
                    .put("exists", state.gameConfig.exists)
                    .put("readable", state.gameConfig.readable)
                    .put("writable", state.gameConfig.writable)
                    .put("error", state.gameConfig.error)
                    .put("defaults", state.gameConfig.defaults?.let { JSONObject(it) })
                    .put("entries", JSONArray().apply {
                        // Config entries keep the order of state.gameConfig.entries.
                        for (entry in state.gameConfig.entries) put(JSONObject()
                            .put("key", entry.key).put("value", entry.value))
                    }))
                .put("input", JSONObject()
                    .put("mode", state.input.mode.id)
                    .put("gamepad", JSONObject()
                        .put("functions", JSONArray().apply {
                            // Each gamepad function gives its action, condition, default button
                            // and current button.
                            for (function in state.gamepad.functions) put(JSONObject()
                                .put("action", function.action)
                                .put("condition", function.condition)
                                .put("defaultButton", function.defaultButton)
                                .put("button", function.button))
                        })
                        .put("sticks", JSONObject()
                            .put("swap", state.gamepad.sticks.swap)
                            .put("invertLook", state.gamepad.sticks.invertLook)
                            .put("lookSensitivity", state.gamepad.sticks.lookSensitivity)
                            .put("deadZone", state.gamepad.sticks.deadZone)))
                    .put("keyboardMouse", JSONObject()
                        .put("functions", JSONArray().apply {
                            // Keyboard functions also give the default and current alternate.
                            for (function in state.keyboardMouse.functions) put(JSONObject()
                                .put("action", function.action)
                                .put("condition", function.condition)
                                .put("defaultButton", function.defaultButton)
                                .put("button", function.button)
                                .put("defaultAlternate", function.defaultAlternate)
                                .put("alternate", function.alternate))
                        })
                        .put("mouse", JSONObject()
                            .put("sensitivity", state.keyboardMouse.mouse.sensitivity)
                            .put("invertY", state.keyboardMouse.mouse.invertY)))
                    .put("touchControls", JSONObject()
                        .put("controls", JSONArray().apply {
                            // when is the first variant's action only if every variant has an
                            // action, else empty; icon comes from the first variant, so each
                            // control needs at least one variant, since first() throws on an empty
                            // list.
                            for (control in state.touchControls.controls) put(JSONObject()
                                .put("id", control.id)
                                .put("action", control.primaryAction)
                                .put("scene", control.scene)
                                .put("lookOnly", control.lookOnly)
                                .put("lookOff", control.lookOff)
                                .put("when", (if (control.variants.all { it.action != null })
                                    control.variants.first().action else null) ?: "")
                                .put("icon", control.variants.first().icon)
                                .put("defaultX", control.defaultX)
                                .put("defaultY", control.defaultY)
                                .put("defaultSize", control.defaultSize)
                                .put("x", control.x)
                                .put("y", control.y)
                                .put("size", control.size)
                                .put("aimHold", control.aimHold)
                                .put("assignable", control.assignable)
                                .put("label", control.label ?: "")
                                .put("assignedAction", control.assignedAction)
                                .put("customLabel", control.customLabel)
                                .put("labelEditable", with(TouchLayoutLoader) { control.id.isModControl(control.assignable) })
                                .put("title", control.title ?: "")
                                .put("shown", control.shown)
                                .put("optionalWhen", control.optionalWhen ?: "")
                                .put("always", control.always)
                                .put("defaultAlways", control.defaultAlways)
                                .put("toggleOption", control.toggleOption)
                                .put("toggle", control.toggle)
                                .put("defaultToggle", control.defaultToggle))
                        })
                        .put("settings", JSONObject()
                            .put("lookSensitivity", state.touchControls.settings.lookSensitivity)
                            .put("invertLook", state.touchControls.settings.invertLook)
                            .put("aimSensitivity", state.touchControls.settings.aimSensitivity)
                            .put("invertAttackX", state.touchControls.settings.invertAttackX)
                            .put("holdToAim", state.touchControls.settings.holdToAim)
                            .put("twoFingerAttack", state.touchControls.settings.twoFingerAttack)
                            .put("directionalShield", state.touchControls.settings.directionalShield)
                            .put("stickSize", state.touchControls.settings.stickSize)
                            .put("fixedStick", state.touchControls.settings.fixedStick)
                            .put("stickX", state.touchControls.settings.stickX)
                            .put("stickY", state.touchControls.settings.stickY)
                            .put("mapSpeed", state.touchControls.settings.mapSpeed)
                            .put("fastTravelSpeed", state.touchControls.settings.fastTravelSpeed)
                            .put("characterView", state.touchControls.settings.characterView)
                            .put("touchAssist", state.touchControls.settings.touchAssist)
                            .put("attackPad", state.touchControls.settings.attackPad)
                            .put("opacity", state.touchControls.settings.opacity)
                            .put("brightness", state.touchControls.settings.brightness)
                            .put("theme", state.touchControls.settings.theme))
                        .put("assignableActions", JSONArray(state.touchControls.assignableActions))
                        .put("assignableConditions", JSONObject(state.touchControls.assignableConditions))
                        .put("keyLabels", JSONObject(state.touchControls.keyLabels))
                        .put("actionTitles", JSONObject(state.touchControls.actionTitles))
                        .put("labelIcons", JSONObject(state.touchControls.labelIcons)))
                    .put("customOrders", JSONObject()
                        .put("orders", OrderPresets.writeCustomOrders(state.customOrders))
                        .put("groups", JSONArray(OrderPresets.groupIds.keys))
                        .put("orderNames", JSONArray(OrderPresets.orderPresets.keys))
                        .put("max", 8)
                        .put("maxSteps", 6)
                        .put("maxName", 24))
                    .put("touchLayout", JSONArray().apply {
                        // Touch layout buttons are sent in stored order with name, keyCode,
                        // position and size.
                        for (button in state.input.touchLayout) put(JSONObject()
                            .put("name", button.name)
                            .put("keyCode", button.keyCode)
                            .put("x", button.x)
                            .put("y", button.y)
                            .put("size", button.size))
                    }))
                .put("gamepadTextures", JSONObject()
                    .put("complete", state.gamepadTextures.complete)
                    .put("source", state.gamepadTextures.source)
                    .put("missing", JSONArray(state.gamepadTextures.missing)))
                .put("diagnostics", JSONObject()
                    .put("supportedAbis", JSONArray(state.diagnostics.supportedAbis))
                    .put("gameAbis", JSONArray(state.diagnostics.gameAbis))
                    .put("cpuVendor", state.diagnostics.cpuVendor)
                    .put("cpuModel", state.diagnostics.cpuModel)
                    .put("gpuVendor", state.diagnostics.gpuVendor)
                    .put("gpuRenderer", state.diagnostics.gpuRenderer)
                    .put("gpuDriver", state.diagnostics.gpuDriver)
                    .put("openGlVersion", state.diagnostics.openGlVersion)
                    .put("openGlExtensions", JSONArray(state.diagnostics.openGlExtensions))
                    .put("textureProbes", JSONArray().apply {
                        // Each texture probe gives its format and whether it is supported.
                        for (probe in state.diagnostics.textureProbes) put(JSONObject()
                            .put("format", probe.format).put("supported", probe.supported))
                    }))
                .put("modules", JSONArray().apply {
                    // Each module reports its patch count from PatchRegistry and its engine mod
                    // count.
                    for (module in state.modules) put(JSONObject()
                        .put("id", module.id)
                        .put("name", module.name)
                        .put("kind", module.kind)
                        .put("active", module.active)
                        .put("artworkUrl", module.artworkUrl)
                        .put("languages", JSONArray(module.languages))
                        .put("patches", PatchRegistry.findPatches(module.moduleName).size)
                        .put("engineMods", runCatching {
                            // Counting runs in runCatching, so a folder that cannot be read gives
                            // 0 instead of failing the whole state.
                            listModPackages(File(module.canonicalPath)).size
                        }.getOrDefault(0))
                        .put("warnings", JSONArray(module.warnings))
                        .put("missingResources", JSONArray(module.missingResources)))
                })
        }
    }
}
