/*
 * Scans the selected module's script text for key-test and control-test opcodes and turns the key
 * and control numbers it finds into KeyBinding entries. getKeyModules is the entry point. It finds
 * the script files, or the bundled archive copies, and feeds each one through parseModuleFile into
 * two TreeMaps of IdSetHolder. From those it builds key bindings, then control bindings joined
 * with two JSON asset profiles, then window bindings tied to specific presentations. One result is
 * cached, keyed by module directory, archive flag and file modification times.
 * findChatOverlayIndex reuses only the presentation-name reader.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.util.Log
import android.view.KeyEvent
import java.io.File
import java.util.TreeMap
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Reads the keys and game controls that a module's script files bind and turns
 * them into key bindings.
 *
 * Key numbers in the scripts are read as keyboard scan codes, unless the module
 * binds an Android gamepad button (96..110); then all of them are read as
 * Android key codes.
 */
object ModuleKeys {

    /**
     * Single-slot cache holding the key string built in getKeyModules and the bindings it
     * produced; any other key replaces it.
     */
    private var cache: Pair<String, List<KeyBinding>>? = null

    /**
     * A single parsed key number inside this range makes buildKeyModules read every key of the
     * module as an Android key code.
     */
    private val gamepadButtons: IntRange = KeyEvent.KEYCODE_BUTTON_A..KeyEvent.KEYCODE_BUTTON_MODE
    /**
     * Closing keys used when keys are Android key codes; ESCAPE is in this set but has no
     * counterpart in the scan code set.
     */
    private val closingKeyCodes = setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_NUMPAD_ENTER)
    private val closingScanCodes = setOf(0x1C, 0x39, 0x9C) // ENTER, SPACE, NUMPAD_ENTER

    /**
     * Searched in this order in the module directory; the lowercased names are also the archive
     * entries accepted.
     */
    private val scriptFileNames = listOf(
        "scripts.txt",
        "mission_templates.txt",
        "simple_triggers.txt",
        "triggers.txt",
        "presentations.txt",
        "menus.txt",
    )

    // Scan code to key name, used when the module does not use gamepad buttons.
    private val keyNames: Map<Int, String> = buildMap {
        // Digit row: scan codes 2..11 map to "1".."0", so 2 gives "1" and 11 gives "0".
        for ((i, ch) in "1234567890".withIndex()) put(2 + i, ch.toString())
        // Each letter row starts at its own scan code, so Q is 16, A is 30, Z is 44 and M is 50.
        for ((row, scan) in listOf("QWERTYUIOP" to 16, "ASDFGHJKL" to 30, "ZXCVBNM" to 44)) {
            for ((i, ch) in row.withIndex()) put(scan + i, ch.toString())
        }
        // F1..F10 are 0x3B..0x44; F11 and F12 have separate codes below.
        for (f in 1..10) put(0x3B + f - 1, "F$f")
        // Names use Android KEYCODE_ suffixes, the same form keyCodeName returns, so 0xC8 becomes
        // DPAD_UP and 0x0E becomes DEL.
        putAll(
            mapOf(
                0x0C to "MINUS", 0x0D to "EQUALS", 0x0E to "DEL", 0x0F to "TAB",
                0x1A to "LEFT_BRACKET", 0x1B to "RIGHT_BRACKET", 0x1C to "ENTER",
                0x1D to "CTRL_LEFT", 0x27 to "SEMICOLON", 0x28 to "APOSTROPHE",
                0x29 to "GRAVE", 0x2A to "SHIFT_LEFT", 0x2B to "BACKSLASH",
                0x33 to "COMMA", 0x34 to "PERIOD", 0x35 to "SLASH", 0x36 to "SHIFT_RIGHT",
                0x37 to "NUMPAD_MULTIPLY", 0x38 to "ALT_LEFT", 0x39 to "SPACE",
                0x3A to "CAPS_LOCK", 0x45 to "NUM_LOCK", 0x46 to "SCROLL_LOCK",
                0x47 to "NUMPAD_7", 0x48 to "NUMPAD_8", 0x49 to "NUMPAD_9",
                0x4A to "NUMPAD_SUBTRACT", 0x4B to "NUMPAD_4", 0x4C to "NUMPAD_5",
                0x4D to "NUMPAD_6", 0x4E to "NUMPAD_ADD", 0x4F to "NUMPAD_1",
                0x50 to "NUMPAD_2", 0x51 to "NUMPAD_3", 0x52 to "NUMPAD_0",
                0x53 to "NUMPAD_DOT", 0x57 to "F11", 0x58 to "F12",
                0x9C to "NUMPAD_ENTER", 0x9D to "CTRL_RIGHT", 0xB5 to "NUMPAD_DIVIDE",
                0xB8 to "ALT_RIGHT", 0xC7 to "MOVE_HOME", 0xC8 to "DPAD_UP",
                0xC9 to "PAGE_UP", 0xCB to "DPAD_LEFT", 0xCD to "DPAD_RIGHT",
                0xCF to "MOVE_END", 0xD0 to "DPAD_DOWN", 0xD1 to "PAGE_DOWN",
                0xD2 to "INSERT", 0xD3 to "FORWARD_DEL",
            ),
        )
    }

    /** Maps an Android key code to its key name; null for gamepad buttons, BACK and names that are only digits. */
    fun keyCodeName(keyCode: Int): String? =
        if (keyCode !in gamepadButtons && keyCode != KeyEvent.KEYCODE_BACK) {
            // keyCodeToString returns a bare number for unknown codes, which the digit test drops
            // unless it is one character: KEYCODE_7 gives "7", an unknown code 300 gives "300" and
            // becomes null.
            KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_").takeIf { it.isNotEmpty() && (!it[0].isDigit() || it.length == 1) }
        } else null

    /** Splits script files into tokens. */
    private val whitespace = Regex("\\s+")

    /** Reads the script files from the bundled 1.174 archive, keyed by their lowercased entry names. */
    private fun readLegacyArchive(context: Context): Map<String, String> {
        // Any failure, such as a missing asset or a bad zip, is logged and yields an empty map,
        // and getKeyModules then parses the module's own files.
        return runCatching {
            val wanted = scriptFileNames.mapTo(HashSet()) { it.lowercase() }
            val texts = LinkedHashMap<String, String>()
            ZipInputStream(context.assets.open("multiplayer/native-1174.zip")).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    val leaf = entry.name.lowercase()
                    if (leaf in wanted) {
                        // readBytes reads only the current entry; ISO_8859_1 maps every byte to
                        // one char. A repeated entry name overwrites the earlier text.
                        texts[leaf] = zip.readBytes().toString(Charsets.ISO_8859_1)
                    }
                }
            }
            texts.toMap()
        }.onFailure {
            Log.w("ModuleKeys", "Could not read the 1.174 archive", it)
        }.getOrDefault(emptyMap())
    }

    /**
     * Iterates the TreeMap, so bindings come out in ascending key number.
     */
    private fun buildKeyModules(keys: TreeMap<Int, IdSetHolder>): List<KeyBinding> {
        // With keys {30, 97}, 97 is a gamepad button, so both are read as Android codes: 97 gets
        // no name from keyCodeName and is dropped, and 30 becomes "B".
        val gamepad = keys.keys.any { it in gamepadButtons }
        return keys.mapNotNull { (keyId, holder) ->
            val name = if (gamepad) keyCodeName(keyId) else keyNames[keyId]
            // Key 1 only counts when the module uses Android key codes.
            if (name == null || (keyId == 1 && !gamepad)) return@mapNotNull null
            // presentationOnly holds only when the key appears solely in presentations.
            // defaultInput holds only for scan-code keys with no presentation.
            KeyBinding(
                action = "module.key.$name",
                slot = keyId,
                name = name,
                label = KeyBindingCatalog.keyLabel(name),
                condition = when {
                    // A key tested in a presentation gets "-", a key tested in menus.txt is also
                    // active in menu windows, and any other key is tactical and map only.
                    holder.indices.isNotEmpty() -> "-"
                    holder.locked -> "window=tactical|map|menu"
                    else -> "window=tactical|map"
                },
                presentations = holder.indices.toList(),
                presentationOnly = holder.indices.isNotEmpty() && !holder.enabled && !holder.locked,
                closes = keyId in if (gamepad) closingKeyCodes else closingScanCodes,
                defaultInput = !gamepad && holder.indices.isEmpty(),
            )
        }
    }

    /**
     * Control numbers with no entry in the profile map produce no binding.
     */
    private fun buildControlModules(
        controlKeys: TreeMap<Int, IdSetHolder>,
        bindings: Map<Int, Pair<String, String?>>,
    ): List<KeyBinding> =
        controlKeys.mapNotNull { (keyId, holder) ->
            val (action, keyName) = bindings[keyId] ?: return@mapNotNull null
            // Without a "key:" input in the keyboard profile, the uppercased action name serves as
            // name and label source.
            val name = keyName ?: action.uppercase()
            KeyBinding(
                action = "module.control.$action",
                slot = keyId,
                name = name,
                label = KeyBindingCatalog.keyLabel(name),
                condition = when {
                    holder.indices.isNotEmpty() -> "-"
                    holder.locked -> "window=tactical|map|menu"
                    else -> "window=tactical|map"
                },
                presentations = emptyList(),
                presentationOnly = false,
                closes = false,
                defaultInput = false,
                targets = "control:$keyId",
            )
        }

    /**
     * Maps each game control number from the essential actions to its action name
     * and the key name the keyboard and mouse profile binds to it, if any.
     */
    private fun loadControlBindings(context: Context): Map<Int, Pair<String, String?>> {
        // essential.json "actions" maps action names to control numbers; keyboard_mouse.json
        // "functions" pairs actions with inputs.
        val actions = JSONObject(context.assets.open("controls/essential.json").bufferedReader().use { it.readText() })
            .getJSONObject("actions")
        val functions = JSONObject(context.assets.open("controls/keyboard_mouse.json").bufferedReader().use { it.readText() })
            .getJSONArray("functions")
        // associate keeps the last function for a repeated action. "key:47" passes through
        // keyCodeName and gives "S"; a non-numeric suffix, or a number with no name, is kept as
        // written.
        val inputs = (0 until functions.length()).associate { index ->
            val function = functions.getJSONObject(index)
            val action = function.getString("action")
            val keyName = function.optString("input").takeIf { it.startsWith("key:") }?.let { input ->
                val code = input.removePrefix("key:")
                code.toIntOrNull()?.let { keyCodeName(it) } ?: code
            }
            action to keyName
        }
        // optInt defaults to -1, so actions whose value is missing or negative are skipped; if two
        // actions share a number, the later one wins in toMap.
        return actions.keys().asSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { action ->
                actions.optInt(action, -1).takeIf { it >= 0 }?.let { it to (action to inputs[action]) }
            }
            .toMap()
    }

    /**
     * Returns -1 when no module is selected or prsnt_action_menu is absent, and also -1 from
     * indexOf when prsnt_chat_overlay is absent.
     */
    fun findChatOverlayIndex(context: Context): Int {
        val dir = GameManager(context).getSelectedModuleDir() ?: return -1
        val presentations = readPresentations(dir)
        return if ("prsnt_action_menu" in presentations) {
            presentations.indexOf("prsnt_chat_overlay")
        } else {
            -1
        }
    }

    /**
     * A name's position in this list is its presentation number, counted over trimmed lines
     * starting with prsnt_; a read failure gives an empty list.
     */
    private fun readPresentations(dir: File): List<String> =
        runCatching {
            GameStorage.openReader(File(dir, "presentations.txt"), Charsets.UTF_8).useLines { lines ->
                lines.map { it.trim() }.filter { it.startsWith("prsnt_") }.map { it.substringBefore(' ') }.toList()
            }
        }.getOrDefault(emptyList())

    /**
     * Adds window bindings only when both prsnt_action_menu and prsnt_chat_overlay exist.
     */
    private fun buildWindowModules(dir: File, keyModules: List<KeyBinding>): List<KeyBinding> {
        val presentations = readPresentations(dir)
        if ("prsnt_action_menu" !in presentations || "prsnt_chat_overlay" !in presentations) return emptyList()
        val baseFor = keyModules.firstOrNull { it.action == "module.key.SHIFT_RIGHT" }

        // Returns null when no control binding with that action exists. Targets missing from the
        // presentations are skipped, the last one found becomes the menu presentation, and only
        // character_window gets a battle button.
        fun copy(name: String, label: String, vararg targets: String): KeyBinding? {
            val control = keyModules.firstOrNull { it.action == "module.control.$name" } ?: return null
            val find = targets.mapNotNull { target -> presentations.indexOf(target).takeIf { it >= 0 } }
            return control.copy(
                label = label,
                presentations = find,
                menuPresentation = find.lastOrNull(),
                battleButton = find.lastOrNull()?.takeIf { name == "character_window" },
            )
        }

        // These come first in the combined list, so distinctBy in getKeyModules keeps them over
        // the plain control and SHIFT_RIGHT bindings with the same action.
        return listOfNotNull(
            copy("party_window", "P", "prsnt_money_bag"),
            copy("everyone_around_hear", "-", "prsnt_animation_menu", "prsnt_animation_menu_no_mouse_grab"),
            copy("character_window", "C", "prsnt_action_menu"),
            baseFor?.copy(battleButton = presentations.indexOf("prsnt_action_menu")),
        )
    }

    /**
     * Looks for token triples of opcode, literal "1", number. The loop stops two tokens before the
     * end so i + 2 stays in range.
     */
    private fun parseModuleFile(name: String, text: String, keys: TreeMap<Int, IdSetHolder>, controlKeys: TreeMap<Int, IdSetHolder>) {
        val isPresentations = name.endsWith("presentations.txt")
        val isMenus = name.endsWith("menus.txt")
        val tokens = text.split(whitespace)
        var presentation = -1
        for (i in 0 until tokens.size - 2) {
            // Each prsnt_ token advances the counter, so later numbers are attributed to the
            // current presentation's index.
            if (isPresentations && tokens[i].startsWith("prsnt_")) presentation++
            val keyId = tokens[i].toLongOrNull() ?: continue
            // Opcodes 70/71 test a key, 72/73 a game control; the upper flag bits are masked off.
            val slot = when ((keyId and 0xFFF_FFFFL).toInt()) {
                // "70 1 30" records key 30 in keys; "72 1 5" records control 5 in controlKeys.
                70, 71 -> 0
                72, 73 -> 1
                else -> continue
            }
            if (tokens[i + 1] != "1") continue
            val keyNumber = tokens[i + 2].toIntOrNull() ?: continue
            // Controls must be 0..51 and keys must be positive; anything else is skipped.
            if (if (slot != 0) keyNumber !in 0 until 52 else keyNumber <= 0) continue
            val keys = if (slot != 0) controlKeys else keys
            val holder = keys.getOrPut(keyNumber) { IdSetHolder() }
            when {
                // menus.txt sets locked and other scripts set enabled. A presentations.txt match
                // before the first prsnt_ name (counter -1) is ignored.
                !isPresentations -> if (isMenus) holder.locked = true else holder.enabled = true
                presentation >= 0 -> holder.indices += presentation
            }
        }
    }

    /**
     * Synchronized so concurrent callers do not race on reading and writing the cache.
     */
    @Synchronized
    fun getKeyModules(context: Context): List<KeyBinding> {
        // A failure or null directory yields an empty list and leaves the cache untouched.
        val dir = runCatching { GameManager(context).getSelectedModuleDir() }.getOrNull() ?: return emptyList()
        // Lazy, so the directory is listed only when an exact file name is missing. The fallback
        // takes any file whose name ends with the script name.
        val moduleFileList = lazy { dir.listFiles()?.toList().orEmpty() }
        val files = scriptFileNames.mapNotNull { fileName ->
            File(dir, fileName).takeIf(GameStorage::isFileAt)
                ?: moduleFileList.value.firstOrNull { it.name.endsWith(fileName) && GameStorage.isFileAt(it) }
        }
        // A Native module with hostVersion 1170 is parsed from the bundled archive instead of its
        // own files.
        val nativeArchive = ModRuntimeLauncher.hostVersion == 1170 && dir.name.endsWith("Native")
        // Path, flag and every modification time are joined, so a changed, added or removed script
        // file changes the key.
        val cacheKey = dir.path + nativeArchive + files.joinToString { it.lastModified().toString() }
        cache?.takeIf { it.first == cacheKey }?.let { return it.second }

        val legacyFiles = if (nativeArchive) readLegacyArchive(context) else emptyMap()
        val keys = TreeMap<Int, IdSetHolder>()
        // Game control numbers (0 until 52) that the scripts test.
        val controlKeys = TreeMap<Int, IdSetHolder>()
        // An empty or unreadable archive falls back to the module's files.
        if (legacyFiles.isNotEmpty()) {
            legacyFiles.forEach { (fileName, text) -> parseModuleFile(fileName, text, keys, controlKeys) }
        } else {
            files.forEach { file ->
                runCatching {
                    // A failing file is logged and skipped, and the remaining files are still
                    // parsed.
                    parseModuleFile(file.name, GameStorage.readText(file, Charsets.ISO_8859_1), keys, controlKeys)
                }.onFailure { Log.w("ModuleKeys", "Could not read ${file.name}", it) }
            }
        }
        val keyModules = buildKeyModules(keys)
        val controlModules = buildControlModules(controlKeys, loadControlBindings(context))
        // Window bindings are placed first, and distinctBy keeps the first binding per action.
        val combined = buildWindowModules(dir, keyModules + controlModules) + (keyModules + controlModules)
        val unique = combined.distinctBy { it.action }
        cache = cacheKey to unique
        return unique
    }
}
