/*
 * Robolectric tests for GameManagerBridge, the JSON-in, JSON-out interface the launcher page
 * calls. Each test runs against a small game folder under "mnb" on shared storage and a game
 * config file in the app's files. Setters return a reply with ok and the updated state, or ok
 * false with an error and the unchanged state. The tests read only those replies and the files
 * left behind. Two counters stand in for the storage-permission and folder-picker callbacks, and
 * the input router's mode shows what gamepad and keyboard capture did. Static storage, language
 * and recognition singletons are reset after each test.
 */
package com.telbeno.mbwarband.game

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.webkit.WebView
import app.diagnostics.WebTask
import app.launch.LaunchGate
import com.telbeno.mbwarband.MainActivity
import input.InputMode
import input.InputRouter
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PickedDocuments
import stubs.ShadowDetachedFileDescriptor

/** The "GameManager" bridge as MainActivity builds it, on a small game folder on the shared storage. */
@RunWith(RobolectricTestRunner::class)
class GameManagerBridgeTest {
    /**
     * The Robolectric application, used for files, preferences, permissions and the content
     * resolver.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The game folder that the "sdcard" choice resolves to; the custom-folder test expects exactly
     * this path as its root.
     */
    private val root = File(Environment.getExternalStorageDirectory(), "mnb")
    /**
     * The game config that presets, setGameConfig and resetGameConfig read and rewrite.
     */
    private val config = File(context.filesDir, "rgl_config.txt")
    /**
     * The callback ignores its arguments; the tests read only the router's mode.
     */
    private val input = InputRouter { _, _ -> }
    /**
     * Increased by the bridge's storage-access callback.
     */
    private var storageRequests = 0
    /**
     * Increased by the bridge's folder-picker callback.
     */
    private var pickerCalls = 0
    private lateinit var bridge: GameManagerBridge

    /**
     * Creates any missing parent folders, so each call can place a file anywhere in the tree.
     */
    private fun write(path: String, text: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Fails with the whole reply as the message if ok is false, so the error shows up in the test
     * output.
     */
    private fun ok(reply: String) = JSONObject(reply).also { assertTrue(reply, it.getBoolean("ok")) }

    private fun state(reply: String) = ok(reply).getJSONObject("state")

    /**
     * The reverse check: ok must be false, and the error text is returned for comparison.
     */
    private fun error(reply: String) = JSONObject(reply).also { assertFalse(reply, it.getBoolean("ok")) }.getString("error")

    /**
     * Turns a JSON array of objects into a list, so the tests can use map, single and filter.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /**
     * Every test starts from the same folder, rebuilt after deleting the old one.
     */
    @Before
    fun setUp() {
        root.deleteRecursively()
        // The content "mesh" is the input whose SHA-256 the mobile patch test computes.
        write("main/CommonRes/core_textures.brf", "mesh")
        write("main/languages/de/game_strings.csv", "str_hello|Hallo\n")
        write("patch/GLShaders/techniques.xml", "<techniques/>")
        // Native names a resource while Viking's module.ini is empty, so the two modules differ.
        write("patch/Modules/Native/module.ini", "load_resource = core_textures\n")
        write("patch/Modules/Viking/module.ini", "")
        write("languages/de/launcher.csv", "l10n_languageName|Deutsch\nbtn_start|Starten\n")
        // One line has spaces around '=' and one does not, so both spellings are read.
        config.writeText("texture_detail = 100\nmax_framerate=60\n")
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Built like MainActivity's bridge, with the two callbacks counting requests instead of
        // asking the system.
        bridge = GameManagerBridge(GameManager(context), LaunchGate(context), input, { storageRequests++ }, { pickerCalls++ })
    }

    @After
    fun tearDown() {
        // These StorageConfig, LanguageRegistry and GameDataRecognizer fields are static, so they
        // are reset here or they would carry into the next test.
        StorageConfig.folderDeferred = false
        StorageConfig.accessRequested = false
        LanguageRegistry.sourceTexts = emptyMap()
        GameDataRecognizer.lastResult = null
    }

    @Test
    fun launcherStateFollowsTheSetters() {
        val first = state(bridge.getState())
        assertEquals(listOf("native" to true, "viking" to false),
            first.getJSONArray("modules").objects().map { it.getString("id") to it.getBoolean("active") })
        // "de" comes from main/languages/de, created in setUp.
        assertEquals(listOf("en", "de"), first.getJSONArray("availableLanguages").let { a -> (0 until a.length()).map(a::getString) })
        assertEquals("touch", first.getJSONObject("input").getString("mode"))

        assertEquals("gamepad", state(bridge.setControlMode("gamepad")).getJSONObject("input").getString("mode"))
        val german = state(bridge.setGameLanguage("de"))
        assertEquals("de", german.getString("gameLanguage"))
        assertFalse(german.getBoolean("gameLanguageAutomatic"))
        assertEquals(50, state(bridge.setRenderScale(50)).getJSONObject("renderResolution").getInt("percent"))
        assertTrue(state(bridge.setLaunchPatchEnabled("biggerTextures", true)).getJSONObject("launchPatches").getBoolean("biggerTextures"))

        // A refused value changes nothing and the reply still carries the state.
        val refused = JSONObject(bridge.setRenderScale(10))
        assertFalse(refused.getBoolean("ok"))
        assertEquals(50, refused.getJSONObject("state").getJSONObject("renderResolution").getInt("percent"))
        assertEquals("unknown game language 'xx'", error(bridge.setGameLanguage("xx")))
    }

    @Test
    fun aStoredGameLanguageCountsOnlyWhileTheFolderHasIt() {
        write("patch/languages/fr/menus.csv", "fr")
        assertEquals("fr", state(bridge.setGameLanguage("fr")).getString("gameLanguage"))
        File(root, "patch/languages/fr").deleteRecursively()
        // Choosing the folder again reads it anew; with fr gone, the game language falls back to
        // "en".
        assertEquals("en", state(bridge.chooseGameFolder("sdcard")).getString("gameLanguage"))
    }

    @Test
    fun presetsAreAppliedToTheGameConfigAndMatchedBack() {
        val presets = ok(bridge.getGraphicsPresets())
        assertEquals(listOf("potato", "low", "medium", "high", "veryHigh", "ultra"), presets.getJSONArray("presets").objects().map { it.getString("id") })
        // With texture_detail 100 in the config, none of the six presets matches.
        assertTrue(presets.isNull("active"))

        state(bridge.applyGraphicsPreset("medium"))
        val lines = config.readLines()
        // The preset writes its lines with spaces around '=', as the file had them.
        assertTrue(lines.toString(), "texture_detail = 50" in lines && "grass_density = 30" in lines)
        assertEquals("medium", ok(bridge.getGraphicsPresets()).getString("active"))

        // A config value written by hand with spaces around '=' still matches; another value does not.
        config.writeText(config.readText().replace("texture_detail = 50", "texture_detail=50.0"))
        // Values are compared as numbers, so "50.0" still matches the preset's 50.
        assertEquals("medium", ok(bridge.getGraphicsPresets()).getString("active"))
        val edited = state(bridge.setGameConfig("""{"texture_detail": 75}"""))
        // A single edited value is enough for no preset to match.
        assertTrue(ok(bridge.getGraphicsPresets()).isNull("active"))
        assertEquals("75", edited.getJSONObject("gameConfig").getJSONArray("entries").objects()
            .single { it.getString("key") == "texture_detail" }.getString("value"))
        assertEquals("unknown graphics preset 'max'", error(bridge.applyGraphicsPreset("max")))

        assertFalse(state(bridge.resetGameConfig()).getJSONObject("gameConfig").getBoolean("exists"))
        // Resetting deletes the config file, so the state reports that it does not exist.
        assertFalse(config.exists())
    }

    @Test
    fun mappingsAreStoredAndBadOnesRefused() {
        val sticks = """"sticks":{"swap":true,"invertLook":false,"lookSensitivity":120,"deadZone":10}"""
        // Jump moves to button 97, and order 1 takes button 96.
        val gamepad = state(bridge.setGamepadMapping("""{"buttons":{"pad.jump":97,"game.order_1":96},$sticks}""")).getJSONObject("input").getJSONObject("gamepad")
        assertEquals(97, gamepad.getJSONArray("functions").objects().single { it.getString("action") == "pad.jump" }.getInt("button"))
        assertTrue(gamepad.getJSONObject("sticks").getBoolean("swap"))
        // Jump's default button A (96) now holds an order, which no later "none" line unbinds.
        val lines = GamepadControls.buildBindingMap(context).getValue("controls.gamepad").lines()
        assertEquals(listOf("bind key:96 game.order_1"), lines.filter { it.startsWith("bind key:96 ") })
        assertEquals("unknown control action 'pad.fly'", error(bridge.setGamepadMapping("""{"buttons":{"pad.fly":97},$sticks}""")))
        // A look sensitivity of 10 is refused, while 120 in the valid call above is accepted.
        assertEquals("look sensitivity out of range", error(bridge.setGamepadMapping("""{"buttons":{},"sticks":{"swap":true,"invertLook":false,"lookSensitivity":10,"deadZone":10}}""")))
        // Sticks without lookSensitivity and deadZone are refused too; only the failure is
        // checked.
        error(bridge.setGamepadMapping("""{"buttons":{},"sticks":{"swap":true}}"""))

        val keyboard = state(bridge.setKeyboardMouseMapping("""{"inputs":{"game.jump":62},"alternates":{"game.jump":66},"mouse":{"sensitivity":150,"invertY":true}}"""))
            .getJSONObject("input").getJSONObject("keyboardMouse")
        val jump = keyboard.getJSONArray("functions").objects().single { it.getString("action") == "game.jump" }
        // The primary key and the alternate key are stored separately for each action.
        assertEquals(62 to 66, jump.getInt("button") to jump.getInt("alternate"))
        assertEquals(150, keyboard.getJSONObject("mouse").getInt("sensitivity"))
        // 150 is accepted above and 500 is refused here.
        assertEquals("mouse sensitivity out of range", error(bridge.setKeyboardMouseMapping("""{"inputs":{},"mouse":{"sensitivity":500,"invertY":true}}""")))

        val layout = state(bridge.setTouchLayout("""[{"name":"A","keyCode":97,"x":10,"y":20,"size":12}]""")).getJSONObject("input").getJSONArray("touchLayout")
        assertEquals(listOf(97, 10, 20), layout.objects().single { it.getString("name") == "A" }.let { a -> listOf("keyCode", "x", "y").map(a::getInt) })
        // Touch layout names must be known buttons; "A" is accepted and "Z" is not.
        assertEquals("unknown touch button 'Z'", error(bridge.setTouchLayout("""[{"name":"Z","keyCode":96,"x":10,"y":20,"size":12}]""")))
    }

    @Test
    fun touchControlsMergeOntoTheDefaultsAndUnknownIdsFail() {
        // A full settings block is sent with every call; the controls list names only the entries
        // that change.
        val settings = """"settings":{"lookSensitivity":120,"invertLook":true,"aimSensitivity":80,"invertAttackX":false,
            "holdToAim":true,"stickSize":30,"fixedStick":false,"stickX":20,"stickY":70,"mapSpeed":100,"opacity":80,"theme":"parchment"}"""
        val touch = state(bridge.setTouchControls("""{"controls":[{"id":"attack","x":50,"y":40,"size":20,"shown":false}],$settings}"""))
            .getJSONObject("input").getJSONObject("touchControls")
        val attack = touch.getJSONArray("controls").objects().single { it.getString("id") == "attack" }
        assertEquals(listOf(50, 40, 20), listOf(attack.getInt("x"), attack.getInt("y"), attack.getInt("size")))
        assertFalse(attack.getBoolean("shown"))
        // The control's own default x stays 88 while its current x is 50.
        assertEquals(88, attack.getInt("defaultX"))
        assertEquals("parchment", touch.getJSONObject("settings").getString("theme"))

        val reply = JSONObject(bridge.setTouchControls("""{"controls":[{"id":"nope","x":50,"y":40,"size":20,"shown":true}],$settings}"""))
        assertFalse(reply.getBoolean("ok"))
        assertEquals("unknown touch control 'nope'", reply.getString("error"))
        // The refused call changes nothing: attack keeps the x of 50 from the previous call.
        assertEquals(50, reply.getJSONObject("state").getJSONObject("input").getJSONObject("touchControls")
            .getJSONArray("controls").objects().single { it.getString("id") == "attack" }.getInt("x"))
    }

    @Test
    fun customOrdersKeysAndCapture() {
        val orders = state(bridge.setCustomOrders("""[{"slot":1,"name":"Archers charge","steps":[{"group":"archers","order":"charge"}]}]"""))
            .getJSONObject("input").getJSONObject("customOrders")
        assertEquals("Archers charge", orders.getJSONArray("orders").getJSONObject(0).getString("name"))
        // A step whose group is "dragons" is refused.
        error(bridge.setCustomOrders("""[{"slot":1,"name":"Bad","steps":[{"group":"dragons","order":"hold"}]}]"""))

        val keys = state(bridge.addCustomKey("esc")).getJSONObject("input").getJSONObject("touchControls").getJSONArray("assignableActions")
        // "esc" is parsed case-insensitively and stored as custom.key.ESCAPE among the assignable
        // actions.
        assertTrue(keys.toString(), "custom.key.ESCAPE" in (0 until keys.length()).map(keys::getString))
        error(bridge.addCustomKey("not a key"))

        bridge.setGamepadCapture(true)
        assertEquals(InputMode.GAMEPAD, input.mode)
        bridge.setKeyboardCapture(true)
        assertEquals(InputMode.KEYBOARD, input.mode)
        bridge.setKeyboardCapture(false)
        // Turning keyboard capture off leaves the router OFF, not back in gamepad mode.
        assertEquals(InputMode.OFF, input.mode)
    }

    @Test
    fun gameFolderChoiceAndArrangement() {
        val chosen = state(bridge.chooseGameFolder("sdcard")).getJSONObject("storage")
        assertEquals("sdcard", chosen.getString("choice"))
        assertTrue(chosen.getBoolean("granted") && chosen.getBoolean("dataFound"))
        // Read permission was granted in setUp, so no storage request was needed.
        assertEquals(0, storageRequests)

        // A folder left at the top, as a PC install has it, is moved into main/.
        write("Sounds/horn.ogg", "ogg")
        // A top-level folder that belongs in main/ marks the folder as a PC setup.
        assertTrue(state(bridge.getState()).getJSONObject("storage").getBoolean("pcSetup"))
        // A folder already in place takes the moved one in.
        write("patch/languages/fr/menus.csv", "fr")
        assertFalse(state(bridge.arrangeGameFolder()).getJSONObject("storage").getBoolean("pcSetup"))
        assertTrue(File(root, "main/Sounds/horn.ogg").isFile)
        // Arranging moves Sounds into main/ and merges the top-level languages/de into
        // patch/languages next to the existing fr.
        assertTrue(File(root, "patch/languages/fr/menus.csv").isFile && File(root, "patch/languages/de/launcher.csv").isFile)

        val reset = state(bridge.resetGameFolder()).getJSONObject("storage")
        // After a reset no folder is chosen, and the page is asked to prompt again.
        assertTrue(reset.isNull("choice") && reset.getBoolean("prompt"))
        assertFalse(state(bridge.deferGameFolder()).getJSONObject("storage").getBoolean("prompt"))
        assertEquals("unknown storage 'cloud'", error(bridge.chooseGameFolder("cloud")))
    }

    /**
     * Without permission and with no folder, choosing it must ask for access.
     */
    @Test
    fun storageAccessIsAskedForWhenTheFolderCannotBeRead() {
        shadowOf(context).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        root.deleteRecursively()
        // The choice asks for the permission at once and drops the prompt from its reply.
        val storage = state(bridge.chooseGameFolder("sdcard")).getJSONObject("storage")
        // Both granted and prompt are false: access has been requested, and the page should not
        // prompt as well.
        assertFalse(storage.getBoolean("granted") || storage.getBoolean("prompt"))
        assertEquals(1, storageRequests)
        assertTrue(StorageConfig.accessRequested)

        // An explicit request replies ok with nothing else and adds one more call to the counter.
        assertEquals("""{"ok":true}""", bridge.requestStorageAccess())
        assertEquals(2, storageRequests)
        // The picker's answer arrives later through the page, so the reply marks it as pending.
        assertEquals("""{"ok":true,"pending":true}""", bridge.pickGameFolder())
        assertEquals(1, pickerCalls)
    }

    @Test
    fun pickedFolderReachesThePage() {
        // The activity is built but not created; only its webView field is set for WebTask to use.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        val page = WebView(main).also { main.webView = it }
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:mnb")
        // A persisted read/write grant on the tree, as the picker would leave it.
        context.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // What MainActivity runs with the picker's answer.
        WebTask(bridge, tree, main, 0).run()
        val call = shadowOf(page).lastEvaluatedJavascript
        val prefix = "window.__DORVAZA_GAME_FOLDER_RESULT__&&window.__DORVAZA_GAME_FOLDER_RESULT__("
        assertTrue(call, call.startsWith(prefix))
        // The callback's argument is a JSON string literal; JSONTokener decodes it back into the
        // bridge's reply text.
        val reply = JSONTokener(call.removePrefix(prefix).removeSuffix(")")).nextValue() as String
        val storage = state(reply).getJSONObject("storage")
        // The picked tree resolves to the same filesystem path the sdcard choice uses.
        assertEquals("custom" to root.path, storage.getString("choice") to storage.getString("root"))
        assertTrue(storage.getBoolean("granted") && storage.getBoolean("dataFound"))
    }

    @Test
    @Config(shadows = [ShadowDetachedFileDescriptor::class, ShadowDetachedFileDescriptor.Wrapper::class, ShadowDetachedFileDescriptor.Fstat::class])
    fun launcherLanguageIsReadAndRewrittenInAPickedFolder() {
        // The stub provider serves external storage as documents under the standard authority.
        PickedDocuments.dir = Environment.getExternalStorageDirectory()
        Robolectric.setupContentProvider(PickedDocuments::class.java, "com.android.externalstorage.documents")
        // Points the bridge's service at the tree URI, so later file access goes through the
        // provider.
        bridge.service.importFrom(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:mnb"))
        assertEquals("Starten", ok(bridge.getLauncherTexts("de")).getJSONObject("texts").getString("btn_start"))
        // The new launcher.csv is written beside the old one and renamed over it.
        ok(bridge.addLanguage("de", "Deutsch (neu)", false))
        // Only launcher.csv remains, so the replacement leaves no temporary file behind.
        assertEquals(listOf("launcher.csv"), File(root, "languages/de").list()!!.toList())
        assertEquals("l10n_languageName|Deutsch (neu)", File(root, "languages/de/launcher.csv").readLines().first())
    }

    @Test
    fun launcherLanguagesAreAddedAndTranslated() {
        // The code "PT" is stored lowercase, and a true third argument also creates
        // patch/languages/pt.
        val languages = state(bridge.addLanguage("PT", "Português", true)).getJSONArray("launcherLanguages").objects()
        // The list holds the existing "de" and the new "pt", each with its display name.
        assertEquals(listOf("de" to "Deutsch", "pt" to "Português"), languages.map { it.getString("code") to it.getString("name") })
        assertTrue(File(root, "patch/languages/pt").isDirectory)
        assertEquals("l10n_languageName|Português", File(root, "languages/pt/launcher.csv").readLines().first())
        // A whole word such as "english" is not accepted as a language code.
        assertEquals("invalid language code 'english'", error(bridge.addLanguage("english", "English", false)))

        // Sets the source texts that languages without their own translation fall back to.
        ok(bridge.setLauncherSource("""{"btn_start":"Start","btn_quit":"Quit"}"""))
        val texts = ok(bridge.getLauncherTexts("de")).getJSONObject("texts")
        // German keeps its own "Starten" and falls back to the source text for the missing
        // btn_quit.
        assertEquals("Starten" to "Quit", texts.getString("btn_start") to texts.getString("btn_quit"))
        assertEquals("Start", ok(bridge.getLauncherTexts("en")).getJSONObject("texts").getString("btn_start"))
    }

    @Test
    fun mobilePatchIsOfferedForPcDataUntilItIsApplied() {
        // The SHA-256 of "mesh", the contents written in setUp, as lowercase hex.
        val sha = MessageDigest.getInstance("SHA-256").digest("mesh".toByteArray()).joinToString("") { "%02x".format(it) }
        // The manifest lists core_textures.brf with the hash of its current contents, so
        // recognition matches the folder.
        val manifest = ReferenceManifest(mapOf("main/CommonRes/core_textures.brf" to ("0".repeat(64) to sha)), arrayListOf(), arrayListOf())
        GameDataRecognizer.lastResult = GameDataRecognizer.recognize(root, manifest)
        assertTrue(state(bridge.getState()).getJSONObject("mobilePatch").getBoolean("offered"))
        // Once this mobile-patch marker exists in patch/, recognition no longer offers the patch.
        write("patch/mobile-patch.txt", "files=0 patched=1 kept=0\n")
        GameDataRecognizer.lastResult = GameDataRecognizer.recognize(root, manifest)
        assertFalse(state(bridge.getState()).getJSONObject("mobilePatch").getBoolean("offered"))
    }

    @Test
    fun busyLauncherRunsNothing() {
        val processes = shadowOf(context.getSystemService(ActivityManager::class.java))
        // A running process named "<package>:game" counts as the game being active, which blocks
        // the bridge.
        processes.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${context.packageName}:game", 4242, null)))
        // Setters return LaunchGate.BUSY unchanged, not a state reply.
        assertEquals(LaunchGate.BUSY, bridge.setRenderScale(50))
        assertEquals(LaunchGate.BUSY, bridge.pickGameFolder())
        bridge.setGamepadCapture(true)
        // Capture is refused too, so the router stays OFF.
        assertEquals(InputMode.OFF, input.mode)
        assertEquals(0, pickerCalls)
        processes.setProcesses(emptyList())
        // After the game process ends, the render scale is still 100, so the refused setter wrote
        // nothing.
        assertEquals(100, state(bridge.getState()).getJSONObject("renderResolution").getInt("percent"))
    }
}
