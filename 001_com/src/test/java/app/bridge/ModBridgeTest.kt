/*
 * Robolectric tests of ModBridge, each run against a fresh MainActivity that has a WebView.
 * Packages are built in memory as zips and installed either straight through the bridge's manager
 * or through the document picker. The picker's outcome comes back to the page as an evaluated
 * script. The tests cover listing, import and update, removal with dependents, enabling with
 * previews and the master switch, the unrestricted grant for Java mods, per-mod settings, the
 * settings frame and the language.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import app.diagnostics.UiThreadTask
import app.diagnostics.WebBridge
import app.launch.LaunchGate
import com.telbeno.mbwarband.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The NativeMods bridge as MainActivity builds it, one test a job. */
@RunWith(RobolectricTestRunner::class)
class ModBridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: ModBridge

    @Before
    fun setUp() {
        // Each test package carries mod.arm64.o, so the emulated device reports arm64-v8a as its
        // 64-bit ABI.
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // A real WebView, so importResult can read the last script evaluated on it.
        activity.webView = WebView(activity)
        // Set as the activity's nativeMods, as MainActivity does, so picker results delivered to
        // the activity reach this bridge.
        bridge = ModBridge(activity.applicationContext, LaunchGate(activity.applicationContext), UiThreadTask(activity, 4), WebBridge(activity, 3))
        activity.nativeMods = bridge
    }

    /**
     * Holds only the fields every test needs; extra adds a controls, compatibility, java or
     * settings block for a given test.
     */
    private fun manifest(id: String, version: String = "1.0.0", extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("id", id).put("name", id).put("author", "T").put("summary", "S").put("category", "misc")
            .put("version", version).put("modAbi", 1).apply(extra)

    /**
     * Entries sit under pkg/, so the bridge must find the manifest inside a folder. A null
     * manifest leaves manifest.json out, which the import test expects to be refused.
     */
    private fun zip(manifest: JSONObject?, files: Map<String, ByteArray> = mapOf("mod.arm64.o" to ByteArray(8))): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                (files + listOfNotNull(manifest?.let { "manifest.json" to it.toString().toByteArray() })).forEach { (name, data) ->
                    out.putNextEntry(ZipEntry("pkg/$name")); out.write(data); out.closeEntry()
                }
            }
        }.toByteArray()

    /**
     * Installs without the picker, straight through the manager.
     */
    private fun install(manifest: JSONObject, files: Map<String, ByteArray> = mapOf("mod.arm64.o" to ByteArray(8))) =
        bridge.manager.installPackage(zip(manifest, files).inputStream(), false)

    /** What the page's __DORVAZA_MOD_IMPORT_RESULT__ was last handed. */
    private fun importResult(): JSONObject {
        // Waiting on an empty task on the bridge's executor, then idling the main looper, lets the
        // import work and the script it posts finish before the script is read.
        bridge.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(script.startsWith("window.__DORVAZA_MOD_IMPORT_RESULT__&&window.__DORVAZA_MOD_IMPORT_RESULT__("))
        // The argument is a JSON string literal, so wrapping it in brackets parses it as the
        // single element of an array and yields the JSON text. For example, ("{\"ok\":true}")
        // becomes the string {"ok":true}.
        return JSONObject(JSONArray("[" + script.substringAfter("__DORVAZA_MOD_IMPORT_RESULT__(").removeSuffix(")") + "]").getString(0))
    }

    private fun pickAndReturn(resultCode: Int, data: Intent?): JSONObject {
        // The picker opens at once, with request code 1205, ACTION_OPEN_DOCUMENT and three
        // zip-like MIME types; the outcome arrives later through importResult.
        assertEquals("pickerOpened", JSONObject(bridge.importPackage()).getString("event"))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1205, picker.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals(listOf("application/zip", "application/x-zip-compressed", "application/octet-stream"),
            picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shadowOf(activity).receiveResult(picker.intent, resultCode, data)
        return importResult()
    }

    private fun pick(bytes: ByteArray): JSONObject {
        // A URI built from the content hash gives each picked zip its own address, and the shadow
        // resolver serves the zip's bytes from it.
        val uri = Uri.parse("content://picked/" + bytes.contentHashCode())
        shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        return pickAndReturn(Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Reads the state.mods array of any reply into a map keyed by mod id.
     */
    private fun mods(reply: String): Map<String, JSONObject> {
        val json = JSONObject(reply)
        val mods = json.getJSONObject("state").getJSONArray("mods")
        return (0 until mods.length()).map(mods::getJSONObject).associateBy { it.getString("id") }
    }

    @Test
    fun getStateListsBuiltInsAndPackages() {
        install(manifest("test.alpha"))
        val reply = bridge.getState()
        assertTrue(JSONObject(reply).getBoolean("ok"))
        val mods = mods(reply)
        assertTrue(mods.getValue("builtin.ui-adjust").getBoolean("builtIn"))
        // The bundled packages of assets/mods are copied in and listed, not as removable installs.
        assertFalse(mods.getValue("dorvaza.colorconfig").getBoolean("installed"))
        // A fresh install is listed as installed but disabled, with a 64-character package hash,
        // and getVersions reports its manifest version.
        val alpha = mods.getValue("test.alpha")
        assertTrue(alpha.getBoolean("installed"))
        assertFalse(alpha.getBoolean("enabled"))
        assertEquals(64, alpha.getString("packageHash").length)
        assertEquals("1.0.0", bridge.getVersions()["test.alpha"])
    }

    @Test
    fun importPackageInstallsUpdatesRefusesAndCancels() {
        val installed = pick(zip(manifest("test.alpha"), mapOf("mod.arm64.o" to ByteArray(8), "README.txt" to ByteArray(3))))
        assertEquals("installed", installed.getString("event"))
        assertTrue(mods(installed.toString()).containsKey("test.alpha"))
        // Files the package format does not name are not kept.
        assertFalse(File(bridge.manager.report().installedMods.single { it.manifest.id == "test.alpha" }.packageDirectory, "README.txt").exists())

        // Picking the same id at version 1.1.0 reports an update and names the version it
        // replaced.
        val updated = pick(zip(manifest("test.alpha", "1.1.0")))
        assertEquals("updated", updated.getString("event"))
        assertEquals("1.0.0", updated.getJSONObject("mod").getString("previousVersion"))

        // A zip without manifest.json is refused with an error instead of an event.
        val refused = pick(zip(null))
        assertFalse(refused.getBoolean("ok"))
        assertEquals("the file holds no mod package (manifest.json)", refused.getString("error"))

        // Cancelling the picker hands back no data and still reports a cancelled event.
        assertEquals("cancelled", pickAndReturn(Activity.RESULT_CANCELED, null).getString("event"))
    }

    @Test
    fun removePackageDeletesItAsSavingTheSelectionDoes() {
        // Alpha declares one control action, so enabling it writes an entry into
        // controls/mod_controls.json, which removal must clear.
        val controls = JSONObject().put("actions", JSONArray().put(JSONObject().put("name", "test_boost").put("label", "Boost")))
        install(manifest("test.alpha") { put("controls", controls) })
        install(manifest("test.beta") { put("compatibility", JSONObject().put("requires", JSONArray().put("test.alpha"))) })
        // Enables beta together with the alpha it requires, as the resolved preview would.
        bridge.setModEnabledResolving("test.beta", true, false, "[]", "[\"test.alpha\"]")
        val modControls = File(activity.filesDir, "controls/mod_controls.json")
        assertTrue(JSONObject(modControls.readText()).has("test.alpha"))
        // A mod another one needs stays, package and all.
        val needed = JSONObject(bridge.removePackage("test.alpha"))
        assertEquals("test.beta requires test.alpha", needed.getString("error"))
        assertTrue(mods(needed.toString()).containsKey("test.alpha"))

        // With beta off, alpha has no dependent, so removal goes through; both mods end up off and
        // alpha's controls entry is gone.
        bridge.setModEnabled("test.beta", false)
        val reply = JSONObject(bridge.removePackage("test.alpha"))
        assertTrue(reply.getBoolean("ok"))
        assertFalse(mods(reply.toString()).containsKey("test.alpha"))
        assertTrue(bridge.manager.loadState().enabledIds.isEmpty())
        assertFalse(JSONObject(modControls.readText()).has("test.alpha"))
        // Built-in and bundled mods cannot be removed, and the bundled one stays listed.
        assertFalse(JSONObject(bridge.removePackage("builtin.ui-adjust")).getBoolean("ok"))
        val bundled = JSONObject(bridge.removePackage("dorvaza.colorconfig"))
        assertFalse(bundled.getBoolean("ok"))
        assertTrue(mods(bundled.toString()).containsKey("dorvaza.colorconfig"))
    }

    @Test
    fun enablingThroughThePreviewAndTheMasterSwitch() {
        install(manifest("test.alpha"))
        install(manifest("test.beta") { put("compatibility", JSONObject().put("requires", JSONArray().put("test.alpha"))) })
        // Enabling beta alone is refused while alpha is off, and the reply still carries the
        // state.
        val refused = JSONObject(bridge.setModEnabled("test.beta", true))
        assertEquals("test.beta requires test.alpha", refused.getString("error"))
        assertTrue(refused.has("state"))

        // The enable preview lists alpha as what must be switched on with beta; the disable
        // preview of alpha lists beta as the mod that needs it.
        val preview = JSONObject(bridge.previewModEnable("test.beta")).getJSONObject("preview")
        assertEquals("[\"test.alpha\"]", preview.getJSONArray("enable").toString())
        val applied = bridge.setModEnabledResolving("test.beta", true, false, "[]", preview.getJSONArray("enable").toString())
        assertTrue(mods(applied).getValue("test.alpha").getBoolean("enabled") && mods(applied).getValue("test.beta").getBoolean("enabled"))
        assertEquals("[\"test.beta\"]", JSONObject(bridge.previewModDisable("test.alpha")).getJSONObject("preview").getJSONArray("required").toString())
        // A malformed list, "[", makes the call fail.
        assertFalse(JSONObject(bridge.setModEnabledResolving("test.beta", false, false, "[", "[]")).getBoolean("ok"))

        // The master switch is stored, not only reported.
        val off = JSONObject(bridge.setNativeModsEnabled(false))
        assertFalse(off.getJSONObject("state").getBoolean("nativeModsEnabled"))
        assertFalse(bridge.manager.loadState().nativeModsEnabled)
    }

    @Test
    fun unrestrictedJavaModNeedsTheGrant() {
        // A jar entry named classes.dex holding plain text; with a java entrypoint in the
        // manifest, the mod counts as needing unrestricted access.
        val jar = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("classes.dex")); it.write("not a dex".toByteArray()); it.closeEntry() }
        }.toByteArray()
        install(manifest("test.java") { put("java", JSONObject().put("entrypoint", "t.M")) }, mapOf("mod.arm64.o" to ByteArray(8), "mod.jar" to jar))
        // Plain enabling is refused; setUnrestrictedModEnabled with the grant enables the mod and
        // marks it granted.
        assertTrue(JSONObject(bridge.setModEnabled("test.java", true)).getString("error").startsWith("test.java needs unrestricted access"))
        val granted = mods(bridge.setUnrestrictedModEnabled("test.java", true, true)).getValue("test.java")
        assertTrue(granted.getBoolean("enabled"))
        assertTrue(granted.getBoolean("unrestricted"))
        assertTrue(granted.getBoolean("unrestrictedGranted"))
    }

    @Test
    fun settingsTheSettingsFrameAndTheLanguage() {
        // Mode is a STRING field with two options and a German label and option label; speed is an
        // INT from 1 to 10 that defaults to 3.
        val mode = JSONObject().put("key", "mode").put("type", "STRING").put("label", "Mode").put("default", "a")
            .put("options", JSONArray().put(JSONObject().put("value", "a").put("label", "A")).put(JSONObject().put("value", "b").put("label", "B")))
            .put("localizations", JSONObject().put("de", JSONObject().put("label", "Modus").put("options", JSONObject().put("b", "Be"))))
        val settings = JSONObject().put("page", "settings.html").put("fields", JSONArray()
            .put(JSONObject().put("key", "speed").put("type", "INT").put("label", "Speed").put("default", "3").put("min", 1).put("max", 10)).put(mode))
        install(manifest("test.alpha") { put("settings", settings) }, mapOf("mod.arm64.o" to ByteArray(8), "settings.html" to "<!doctype html><p>x</p>".toByteArray()))
        // A string for the INT field is refused, and the reply still holds the state.
        val wrongType = JSONObject(bridge.setModSettings("test.alpha", "{\"speed\":\"fast\"}"))
        assertEquals("setting 'speed' must be a finite number", wrongType.getString("error"))
        assertTrue(wrongType.has("state"))
        fun values(reply: String) = mods(reply).getValue("test.alpha").getJSONObject("settings").getJSONObject("values")
        assertEquals(7, values(bridge.setModSettings("test.alpha", "{\"speed\":7}")).getInt("speed"))
        // One key a change, as the page sends it: the others keep their values; a null resets its key.
        assertEquals("7 b", values(bridge.setModSettings("test.alpha", "{\"mode\":\"b\"}")).let { "${it.getInt("speed")} ${it.getString("mode")}" })
        val reset = mods(bridge.setModSettings("test.alpha", "{\"speed\":null}")).getValue("test.alpha").getJSONObject("settings")
        assertEquals("3 b", reset.getJSONObject("values").let { "${it.getInt("speed")} ${it.getString("mode")}" })
        // Field 1 is mode; its German localization comes back with only the option it overrides.
        val german = reset.getJSONArray("fields").getJSONObject(1).getJSONObject("localizations").getJSONObject("de")
        assertEquals("{\"b\":\"Be\"}", german.getJSONObject("options").toString())

        // The frame reply holds a document that mentions DorvaZaSettings, and a token that closing
        // must present.
        val frame = JSONObject(bridge.openSettingsFrame("test.alpha"))
        assertTrue(frame.getString("document").contains("DorvaZaSettings"))
        // Only one settings frame can be open at a time; a wrong token does not close it, and the
        // issued token does.
        assertEquals("a mod settings page is already open", JSONObject(bridge.openSettingsFrame("test.alpha")).getString("error"))
        assertFalse(JSONObject(bridge.closeSettingsFrame("wrong")).getBoolean("ok"))
        assertTrue(JSONObject(bridge.closeSettingsFrame(frame.getString("token"))).getBoolean("ok"))

        // fr-CA is stored as fr, so the region is dropped.
        assertEquals("fr", JSONObject(bridge.setPreferredLanguage("fr-CA")).getString("language"))
        assertEquals("fr", bridge.getPreferredLanguage())
    }
}
