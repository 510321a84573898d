/*
 * Builds the touch-control layout from the bundled JSON assets, per-language touch.csv overrides
 * and values stored in the "game_manager" preferences. loadTouchLayout reads the button list and
 * the keyboard action list, then sends every button through buildButton. buildButton layers three
 * sources in order: the JSON value, then a translated override, then a stored preference under a
 * per-button key prefix. It also moves buttons found at known earlier default positions.
 * Assignable buttons expand into one control per scene, and mod buttons are turned into JSON
 * objects so they pass through the same builder. Settings are read from the same preferences and
 * clamped to the ranges declared at the end of the object.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.content.SharedPreferences
import app.collect.loadModControls
import java.text.BreakIterator
import org.json.JSONObject

object TouchLayoutLoader {

    /**
     * The order matters: assignable buttons expand into one control per entry, in this order. The
     * require in loadTouchLayout rejects any other scene.
     */
    val validScenes = listOf("battle", "map", "dialog", "orders", "screens", "trade", "party")

    @Suppress("DEPRECATION")
    fun loadTouchLayout(context: Context, emulatedControls: ArrayList<ExtraAction>): TouchControlsLayout {
        val preferences = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE)
        val buttonJson = context.assets.open("controls/touch.json").bufferedReader().use { it.readText() }
        val buttons = JSONObject(buttonJson).getJSONArray("buttons")
        val labelIconsObj = JSONObject(buttonJson).optJSONObject("labelIcons")
        val keyboardJson = context.assets.open("controls/keyboard_mouse.json").bufferedReader().use { it.readText() }
        val functions = JSONObject(keyboardJson).getJSONArray("functions")
        val keyboardActions = ArrayList<String>()
        for (index in 0 until functions.length()) {
            keyboardActions += functions.getJSONObject(index).getString("action")
        }
        // Actions starting with "move." and those in excludedActions are dropped, then the
        // emulated actions are appended. This list decides which stored assigned actions survive,
        // which conditions are kept and which actions get labels.
        val validActions = keyboardActions
            .filter { !it.startsWith("move.") && it !in excludedActions }
            .toMutableList()
        validActions += emulatedControls.map { it.action }
        // Any failure while reading the language or the CSV files yields an empty table, so every
        // button falls back to its JSON values. For other languages the language map is added
        // after the English one, so its entries win on equal keys.
        val keyTranslations = runCatching {
            val lang = GameManager(context).getGameLanguage()
            val baseCsv = TranslationFiles.loadTranslations(context, "en", "touch.csv")
            ColorTable(if (lang == "en") baseCsv else baseCsv + TranslationFiles.loadTranslations(context, lang, "touch.csv"))
        }.getOrElse { ColorTable(mapOf()) }

        val controls = (0 until buttons.length()).flatMap { index ->
            val button = buttons.getJSONObject(index)
            val assignable = button.optBoolean("assignable", false)
            val id = button.getString("id")
            val scene = button.getString("scene")
            // One unknown scene throws IllegalArgumentException and aborts the whole layout load.
            require(scene in validScenes) { "unknown touch scene '$scene'" }
            if (!assignable)
                listOf(buildButton(preferences, keyTranslations, button, id, id, scene, "input.touchControls.button.$id.", validActions))
            else {
                // Assignable buttons get one control per scene; the stored scene falls back to the shared keys.
                val storageKey = "input.touchControls.button.$id."
                val storedScene = preferences.getString("${storageKey}scene", scene)
                validScenes.map { sceneName ->
                    var prefix = "input.touchControls.button.$id.$sceneName."
                    // Example: button "x" with stored scene "map" gives control "x.map", which
                    // reads keys under "input.touchControls.button.x." until
                    // "input.touchControls.button.x.map.shown" exists. Every other scene uses its
                    // own scene prefix. The type passed stays "x", so translation lookups use the
                    // base id.
                    if (sceneName == storedScene && !preferences.contains("${prefix}shown"))
                        prefix = storageKey
                    buildButton(preferences, keyTranslations, button, "$id.$sceneName", id, sceneName, prefix, validActions)
                }
            }
        }
        val modButtons = loadModControls(context).flatMap { (modId, mod) ->
            mod.touchButtons.map { touchButton ->
                val modAction = mod.actions.firstOrNull { it.name == touchButton.action }
                // The icon defaults to "" because parseVariant reads "icon" with getString and
                // would throw if it were absent. A mod condition becomes the variant's "when".
                val jsonObject = JSONObject()
                    .put("x", touchButton.x)
                    .put("y", touchButton.y)
                    .put("size", touchButton.size)
                    .put("action", touchButton.action)
                    .put("icon", touchButton.icon ?: "")
                touchButton.condition?.let { jsonObject.put("when", it) }
                touchButton.label?.let { jsonObject.put("label", it) }
                val modControlId = "mod.$modId.${touchButton.id}"
                // Id and type are both "mod.<modId>.<buttonId>". isModControl is therefore true
                // for these ids, except the voice-orders id, which lets them carry a custom label.
                val defaultControl = buildButton(preferences, keyTranslations, jsonObject, modControlId, modControlId, touchButton.scene, "input.touchControls.button.$modControlId.", validActions)
                // The title is the matching mod action's label, or the button id when no action
                // with that name exists.
                defaultControl.copy(
                    title = modAction?.label ?: touchButton.id,
                )
            }
        }
        val allControls = controls + modButtons
        val defaultTheme = themes.first()
        val moveStickX = preferences.getInt("input.touchControls.stickX", 16).coerceIn(0, 100)
        // A stored stick height of 70 with the default X is moved to the current default height.
        val moveStickY = preferences.getInt("input.touchControls.stickY", 74).coerceIn(0, 100).let { if (moveStickX == 16 && it == 70) 74 else it }
        val settings = TouchControlSettings(
            lookSensitivity = preferences.getInt("input.touchControls.lookSensitivity", 100).coerceIn(lookSensitivityRange),
            invertLook = preferences.getBoolean("input.touchControls.invertLook", false),
            aimSensitivity = preferences.getInt("input.touchControls.aimShare", 70).coerceIn(aimShareRange),
            invertAttackX = if (!preferences.contains("input.touchControls.attackInversion")) {
                // When the newer key is absent, the value is the old flag XOR whether the game
                // config sets attack_direction_control to 1. Example: old true with config 1 gives
                // false. findLast means the last matching entry wins, and a missing or non-integer
                // value counts as not 1.
                val oldInversion = preferences.getBoolean("input.touchControls.invertAttackX", true)
                val keyconfigAbsolute = openGameConfig(context).read().entries.findLast { it.key == "attack_direction_control" }?.value?.trim()?.toIntOrNull() == 1
                oldInversion != keyconfigAbsolute
            } else
                preferences.getBoolean("input.touchControls.attackInversion", true),
            holdToAim = preferences.getBoolean("input.touchControls.holdToAim", false),
            twoFingerAttack = preferences.getBoolean("input.touchControls.twoFingerAttack", true),
            directionalShield = preferences.getBoolean("input.touchControls.directionalShield", false),
            stickSize = preferences.getInt("input.touchControls.stickSize", 26).coerceIn(stickSizeRange),
            fixedStick = preferences.getBoolean("input.touchControls.fixedStick", true),
            stickX = moveStickX,
            stickY = moveStickY,
            mapSpeed = preferences.getInt("input.touchControls.mapSpeed", 100).coerceIn(mapSpeedRange),
            fastTravelSpeed = preferences.getInt("input.touchControls.fastTravelSpeed", 10).coerceIn(fastTravelSpeedRange),
            characterView = preferences.getBoolean("input.touchControls.characterView", false),
            touchAssist = preferences.getBoolean("input.touchControls.touchAssist", false),
            attackPad = preferences.getBoolean("input.touchControls.attackPad", false),
            opacity = preferences.getInt("input.touchControls.opacity", 100).coerceIn(opacityRange),
            brightness = preferences.getInt("input.touchControls.brightness", 100).coerceIn(brightnessRange),
            theme = preferences.getString("input.touchControls.theme", null)?.let { themeAliases[it] ?: it }?.takeIf { it in themes } ?: defaultTheme,
        )

        val profileWhens = ControlsProfile.actionConditions(context, emulatedControls)
        // Conditions are kept only for actions still in validActions.
        val conditionsByAction = profileWhens.filterKeys { it in validActions }

        // A label comes from the catalog's localized name first, then from the emulated control's
        // keyLabel. Actions with neither are left out of the map.
        val labels = validActions
            .mapNotNull { action ->
                (KeyBindingCatalog.localizedNames[action] ?: emulatedControls.firstOrNull { it.action == action }?.keyLabel)?.let { action to it }
            }
            .toMap()

        val actionTitles = emulatedControls.mapNotNull { action ->
            action.title?.let { action.action to it }
        }.toMap()
        // Label icons map each key of the JSON "labelIcons" object to its string, or become empty
        // when the object is missing. Key modules with no presentations and no battle button are
        // dropped.
        return TouchControlsLayout(
            ArrayList(allControls),
            settings,
            ArrayList(validActions),
            LinkedHashMap(conditionsByAction),
            labels,
            actionTitles,
            labelIconsObj?.let { icons -> icons.keys().asSequence().associateWith(icons::getString) } ?: mapOf(),
            ArrayList(ModuleKeys.getKeyModules(context).filterNot { it.presentations.isEmpty() && it.battleButton == null }),
        )
    }

    /**
     * Top-row x positions checked together with y 9 in buildButton. A button found exactly there
     * is moved to its current default.
     */
    val earlierTopRowX: Map<String, Int> = mapOf(
        "next_shield" to 90,
        "drop" to 84,
        "camera" to 78,
        "crouch" to 72,
        "weapon_mode" to 66,
    )

    @Suppress("DEPRECATION")
    fun buildButton(
        preferences: SharedPreferences,
        keyTranslations: ColorTable,
        json: JSONObject,
        id: String,
        type: String,
        scene: String,
        prefix: String,
        validActions: MutableList<String>,
    ): TouchControl {
        // The translated value is used when the lookup returns a value, otherwise the JSON value.
        // These become the defaults that stored preferences are compared against.
        val defaultPbX = keyTranslations.findIntInRange(type, "x", 0..100) ?: json.getInt("x")
        val defaultPbY = keyTranslations.findIntInRange(type, "y", 0..100) ?: json.getInt("y")
        val defaultSize = keyTranslations.findIntInRange(type, "size", buttonSizeRange) ?: json.getInt("size")
        val jsonShown = json.optBoolean("shown", true)
        // Only "true" or "false", trimmed and in any case, override the JSON value. Anything else,
        // or no entry, leaves the JSON value in place.
        val translatedShown = when (keyTranslations.colors["$type.shown"]?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
        val defaultShown = translatedShown ?: jsonShown
        val pbAlways = json.optBoolean("always", false)
        val jsonToggle = json.optBoolean("toggle", false)
        // Uses the four-argument extension below, where a stored value equal to the JSON value
        // yields the translated default. Example: JSON x 50, translated 60. Stored 50 gives 60,
        // stored 40 gives 40, and nothing stored gives 60.
        val pbX = preferences.getInt(prefix, "x", json.getInt("x"), defaultPbX).coerceIn(0, 100)
        val pbY = preferences.getInt(prefix, "y", json.getInt("y"), defaultPbY).coerceIn(0, 100)
        // Buttons still at an earlier default position are moved to the current default.
        val position = if (
            id == "defend" && pbX == 95 && pbY == 65
            || id == "kick" && pbX == 73 && pbY == 89
            || id == "trade_take_all" && pbX == 39 && pbY == 65
            || id == "trade_give_all" && pbX == 50 && pbY == 65
            || id == "trade_cancel" && pbX == 61 && pbY == 65
            || id == "stop_rest" && pbX == 50 && pbY == 84
            || id == "map_menu" && pbX == 95 && pbY == 78
            || id == "chat" && pbX == 17 && pbY == 9
            || pbY == 9 && pbX == earlierTopRowX[id]
            || id == "mod.builtin.ai-mod.voice_orders" && pbX == 29 && pbY == 9
            || id == "mod.builtin.ai-mod.voice_orders" && pbX == 17 && pbY == 20
        ) Pair(defaultPbX, defaultPbY) else Pair(pbX, pbY)
        // The earlier-position checks run on the clamped values. A matching button takes the
        // default position, including any translated default.
        val pbX0 = position.first
        val pbY0 = position.second
        // A button either lists several variants or acts as its own single variant.
        val variants = json.optJSONArray("variants")?.let { variantArray ->
            (0 until variantArray.length()).map { index -> parseVariant(variantArray.getJSONObject(index)) }
        } ?: listOf(parseVariant(json))
        val assignable = json.optBoolean("assignable", false)
        // A stored action outside validActions, or none at all, becomes the empty string.
        val assigned = if (assignable)
            preferences.getString("${prefix}action", null)?.takeIf { it in validActions }.orEmpty()
        else
            ""
        // The icon override looks up "$type.$action.icon" first, then "$type.icon", and keeps the
        // variant's action and condition. An empty "variants" array throws here.
        val localizedVariants = variants.map { variant ->
            val action = variant.action
            (keyTranslations.colors["$type.$action.icon"] ?: keyTranslations.colors["$type.icon"])?.let {
                TouchVariant(action, variant.condition, it)
            } ?: variant
        }.takeUnless { it.isEmpty() }
            ?: throw IllegalArgumentException("touch control '$id' has no variants")

        // For shown, a stored value equal to the JSON value becomes the translated default.
        // Example: JSON true, translated false, stored true gives false. A stored value that
        // differs from the JSON value is kept.
        return TouchControl(
            id = id,
            variants = localizedVariants,
            scene = scene,
            lookOnly = json.optBoolean("lookOnly", false),
            lookOff = json.optBoolean("lookOff", false),
            enabledWhen = json.optString("enabledWhen").takeIf { it.isNotEmpty() },
            optionalWhen = json.optString("optionalWhen").takeIf { it.isNotEmpty() },
            aimHold = json.optBoolean("aimHold", false),
            assignable = assignable,
            assignedAction = assigned,
            customLabel = if (id.isModControl(assignable)) {
                // Only assignable controls and mod controls read a stored label. All others get
                // "".
                var pbLabel = preferences.getString("${prefix}label", "").orEmpty().trim()
                if (!pbLabel.isShortLabel()) {
                    // Keep at most the first three characters of an over-long label.
                    val pbBreakIterator = BreakIterator.getCharacterInstance()
                    pbBreakIterator.setText(pbLabel)
                    var pbLength = 0
                    // Each next() moves past one grapheme cluster, and DONE leaves the last offset
                    // in place. Example: "Attack" becomes "Att", and a two-character label is
                    // never truncated because it already passes the check.
                    repeat(3) {
                        val pbCharOffset = pbBreakIterator.next()
                        if (pbCharOffset != BreakIterator.DONE)
                            pbLength = pbCharOffset
                    }
                    val pbLabelCandidate = pbLabel.substring(0, pbLength)
                    // A three-character cut can still exceed 16 code points, for example with long
                    // combining sequences. In that case the label is cleared.
                    pbLabel = if (pbLabelCandidate.isShortLabel()) pbLabelCandidate else ""
                }
                pbLabel
            } else
                "",
            x = pbX0,
            y = pbY0,
            size = preferences.getInt(prefix, "size", json.getInt("size"), defaultSize).coerceIn(buttonSizeRange),
            shown = preferences.getBoolean("${prefix}shown", defaultShown).let { if (it == jsonShown) defaultShown else it },
            always = preferences.getBoolean("${prefix}alwaysShown", pbAlways),
            defaultAlways = pbAlways,
            toggleOption = json.optBoolean("toggleOption", false),
            toggle = preferences.getBoolean("${prefix}toggle", jsonToggle),
            defaultToggle = jsonToggle,
            defaultShown = defaultShown,
            color = keyTranslations.findColor(type, "color"),
            background = keyTranslations.findColor(type, "background"),
            defaultX = defaultPbX,
            defaultY = defaultPbY,
            defaultSize = defaultSize,
            label = json.optString("label").takeIf { it.isNotEmpty() },
        )
    }

    /**
     * "action" and "icon" are required, and getString throws JSONException when either is absent.
     * A missing "when" reads as "" and becomes null.
     */
    fun parseVariant(json: JSONObject): TouchVariant {
        val action = json.getString("action")
        val condition = json.optString("when").takeIf { it.isNotEmpty() }
        return TouchVariant(
            action = action,
            condition = condition,
            icon = json.getString("icon"),
        )
    }

    /**
     * Each value is a single distinct bit, so flags can be combined with bitwise OR. Int.MIN_VALUE
     * is bit 31.
     */
    val controlFlags: Map<String, Int> = mapOf(
        "interact" to 1,
        "mount" to 2,
        "dismount" to 4,
        "armed" to 8,
        "weapons" to 16,
        "choices" to 64,
        "troops" to 128,
        "resting" to 256,
        "on_foot" to 1024,
        "interact_on_foot" to 2048,
        "interact_riding" to 4096,
        "ranged" to 8192,
        "mode_switch" to 16384,
        "multiplayer" to 16777216,
        "crouch" to 33554432,
        "time_passing" to 67108864,
        "time_paused" to 134217728,
        "directional" to 268435456,
        "party_movable" to 1073741824,
        "shield" to Int.MIN_VALUE,
    )

    /**
     * Clamping ranges applied with coerceIn when reading stored values, so out-of-range values
     * snap to the nearest bound.
     */
    val buttonSizeRange = 6..40
    val lookSensitivityRange = 25..200
    val aimShareRange = 25..200
    val stickSizeRange = 16..40
    val mapSpeedRange = 25..400
    val fastTravelSpeedRange = 2..10
    val opacityRange = 20..100
    val brightnessRange = 40..160
    /**
     * The first entry is the fallback theme in loadTouchLayout.
     */
    val themes = listOf("default", "inverted", "parchment")
    val themeAliases = mapOf("white" to "default")
    /**
     * Removed from the assignable action list, along with every "move." action.
     */
    val excludedActions = setOf("battle.look", "map.drag", "map.rotate", "map.zoom_in", "map.zoom_out")

    // A label is short when it has at most three characters and at most 16 code points.
    fun String.isShortLabel(): Boolean {
        // Counts user-perceived characters (grapheme clusters), not chars, so an emoji sequence
        // counts as one.
        val characterIterator = BreakIterator.getCharacterInstance()
        characterIterator.setText(this)
        var count = 0
        while (characterIterator.next() != BreakIterator.DONE)
            count++
        return count <= 3 && codePointCount(0, length) <= 16
    }

    /**
     * Assignable controls always qualify. Otherwise the id must start with "mod.", with the
     * voice-orders id excluded.
     */
    fun String.isModControl(assignable: Boolean) = assignable || (startsWith("mod.") && this != "mod.builtin.ai-mod.voice_orders")

    // A stored value equal to the JSON default is replaced by the translated default.
    fun SharedPreferences.getInt(prefix: String, key: String, jsonDefault: Int, default: Int): Int {
        // With nothing stored, default is returned directly. A stored value equal to jsonDefault
        // also maps to default, so a changed translation moves buttons that were never customized.
        val pbValue = getInt(prefix + key, default)
        return if (pbValue != jsonDefault) pbValue else default
    }

    /**
     * Writing a value equal to the default removes the key. A later read then falls back to
     * whatever default applies at that time.
     */
    fun android.content.SharedPreferences.Editor.putInt(prefix: String, key: String, value: Int, default: Int) {
        if (value == default) remove(prefix + key) else putInt(prefix + key, value)
    }
}
