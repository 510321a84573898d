/*
 * Drives the module jobs of GameManagerBridge on a game folder in Robolectric's external storage,
 * with the Native and Shadow_of_twisted_time modules written out by setUp. Each bridge method
 * returns JSON text, which call parses; replies carry ok, error or a state, and tests check both
 * the reply and the files on disk after each job. Modules are addressed by lower-case ids such as
 * native and shadow_of_twisted_time, while their folders keep their original case.
 */
package com.telbeno.mbwarband.game

import android.os.Environment
import app.launch.LaunchGate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The module jobs of the "GameManager" bridge, on a game folder with the modules Native and Shadow_of_twisted_time. */
@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val root = File(Environment.getExternalStorageDirectory(), "mnb")
    private val native = File(root, "patch/Modules/Native")
    private val sott = File(root, "patch/Modules/Shadow_of_twisted_time")
    /**
     * Lazy, so GameManager is created on first use, after setUp has written the game folder.
     */
    private val bridge by lazy { GameManagerBridge(GameManager(context), LaunchGate(context), null, {}, {}) }

    /**
     * Creates missing parent folders first and returns the file.
     */
    private fun write(file: File, text: String) = file.apply { parentFile!!.mkdirs(); writeText(text) }
    private fun call(reply: String) = JSONObject(reply)

    @Before
    fun setUp() {
        write(File(root, "patch/GLShaders/techniques.xml"), "<techniques/>")
        File(root, "main/languages/de").mkdirs()
        write(File(root, "main/Textures/font.dds"), "DDS ")
        // Names three resources for the resource check; missing_one never gets a file.
        write(File(native, "module.ini"), "load_resource = core_textures\nload_mod_resource = wb_beards_hair\nload_mod_resource = missing_one\n")
        // Both strings use {s1}; the German CSV below is checked against these placeholders.
        write(File(native, "strings.txt"), "stringsfile version 1\n 2\nstr_hello Hello_{s1}\nstr_odd Odd_{s1}\n")
        // str_hello uses a placeholder its string lacks, str_odd has an unclosed one and str_bye
        // has none: two faulty lines.
        write(File(native, "languages/de/game_strings.csv"), "str_hello|Hallo {s2}\nstr_odd|Seltsam {s1\nstr_bye|Grüße\n")
        // One code is written in hex and one in decimal, so both forms must be read;
        // Shadow_of_twisted_time's table lists only 65.
        write(File(native, "Data/font_data.xml"), "<font><char code=\"0xFC\"/><char code=\"223\"/></font>")
        // An empty manifest in the module's mods folder, which is still listed by its folder name.
        write(File(native, "mods/broken/manifest.json"), "{}")
        write(File(sott, "module.ini"), "")
        write(File(sott, "Data/font_data.xml"), "<font><char code=\"65\"/></font>")
        write(File(sott, "scripts.txt"), "x fill_relation_canditate_list_for_presentation -1\r\n 234 y")
        // Text that no patch edit matches; it must stay unchanged after a refused apply.
        write(File(sott, "presentations.txt"), "nothing to patch")
    }

    @Test
    fun selectModuleShowsInState() {
        val state = call(bridge.selectModule("shadow_of_twisted_time")).getJSONObject("state")
        val modules = state.getJSONArray("modules")
        // single() also asserts that exactly one module is marked active.
        val active = (0 until modules.length()).map { modules.getJSONObject(it) }.single { it.getBoolean("active") }
        assertEquals("shadow_of_twisted_time", active.getString("id"))
    }

    @Test
    fun patchesReportTheirStatusAndAnAppliedOneStaysAsItIs() {
        val patches = call(bridge.getModulePatches("shadow_of_twisted_time")).getJSONArray("patches")
        val status = (0 until patches.length()).associate { patches.getJSONObject(it).let { p -> p.getString("id") to p.getString("status") } }
        assertEquals("APPLIED", status["sott.lord-relations"])
        // Its blank edits keep this patch from matching.
        assertEquals("NOT_APPLICABLE", status["sott.faction-relations"])
        val before = File(sott, "scripts.txt").readBytes()
        // Applying a patch that is already APPLIED succeeds without changing scripts.txt by a
        // byte.
        assertTrue(call(bridge.applyModulePatch("shadow_of_twisted_time", "sott.lord-relations")).getBoolean("ok"))
        assertTrue(before.contentEquals(File(sott, "scripts.txt").readBytes()))
        // A NOT_APPLICABLE patch is refused and presentations.txt is left as written.
        val refused = call(bridge.applyModulePatch("shadow_of_twisted_time", "sott.faction-relations"))
        assertFalse(refused.getBoolean("ok"))
        assertEquals("nothing to patch", File(sott, "presentations.txt").readText())
    }

    @Test
    fun localizationFindingIsAppliedThenUndoneOnce() {
        // The scan reports findings for the game language, so it is set first.
        assertTrue(call(bridge.setGameLanguage("de")).getBoolean("ok"))
        val csv = File(native, "languages/de/game_strings.csv")
        val original = csv.readText()
        val scan = call(bridge.getModuleLocalization("native"))
        assertEquals("de", scan.getString("language"))
        val finding = scan.getJSONArray("findings").getJSONObject(0)
        assertEquals("variables:de", finding.getString("id"))
        // Count 2: str_hello and str_odd each break the placeholder rule; str_bye does not.
        assertEquals(2, finding.getInt("count"))
        assertEquals("AVAILABLE", finding.getString("state"))

        val applied = call(bridge.applyModuleLocalization("native", "variables:de")).getJSONArray("findings").getJSONObject(0)
        assertEquals("APPLIED", applied.getString("state"))
        assertTrue(applied.getBoolean("undoable"))
        // A stray placeholder becomes the one the line lost; a line that cannot be repaired goes.
        assertEquals("str_hello|Hallo {s1}\nstr_bye|Grüße\n", csv.readText())

        // Undo brings back the exact original text and leaves no .bak file beside it.
        val undone = call(bridge.undoModuleLocalization("native", "variables:de"))
        assertEquals("AVAILABLE", undone.getJSONArray("findings").getJSONObject(0).getString("state"))
        assertEquals(original, csv.readText())
        assertFalse(File(csv.path + ".bak").exists())
        // A second undo fails with an error instead of restoring again.
        val again = call(bridge.undoModuleLocalization("native", "variables:de"))
        assertFalse(again.getBoolean("ok"))
        assertEquals("nothing to undo", again.getString("error"))
    }

    @Test
    fun fontsOfferEachModulesPairAndKeepTheChoice() {
        bridge.setGameLanguage("de")
        val fonts = call(bridge.getModuleFonts("native"))
        assertEquals("de", fonts.getString("language"))
        // auto until a font is chosen; automatic names the module whose table covers the
        // language's texts.
        assertEquals("auto", fonts.getString("selected"))
        // Only Native's table has the ü and ß of its German texts.
        assertEquals("Native", fonts.getString("automatic"))
        assertEquals(listOf("Native", "Shadow_of_twisted_time"), fonts.getJSONArray("options").let { o -> List(o.length()) { o.getString(it) } })
        assertEquals("Shadow_of_twisted_time", call(bridge.setModuleFont("native", "Shadow_of_twisted_time")).getString("selected"))
        // The choice persists: a fresh getModuleFonts returns it.
        assertEquals("Shadow_of_twisted_time", call(bridge.getModuleFonts("native")).getString("selected"))
        // A font name that is not a module is refused.
        assertFalse(call(bridge.setModuleFont("native", "Nope")).getBoolean("ok"))
    }

    @Test
    fun moduleModsAreListedAndAllowed() {
        val mods = call(bridge.getModuleMods("native"))
        // allowed is null until a choice is made, rather than false.
        assertTrue(mods.isNull("allowed"))
        assertEquals("broken", mods.getJSONArray("mods").getJSONObject(0).getString("name"))
        assertTrue(call(bridge.setModuleModsAllowed("native", true)).getBoolean("allowed"))
        // The choice is stored under the module id in the module_mods preferences.
        assertTrue(context.getSharedPreferences("module_mods", 0).getBoolean("native", false))
    }

    @Test
    fun resourceCheckTellsMissingFromFallbackBrfs() {
        File(root, "main/CommonRes").mkdirs()
        // An id is a 4-byte length and its letters.
        File(root, "main/CommonRes/core_textures.brf").writeBytes(byteArrayOf(12, 0, 0, 0) + "battle_track".toByteArray())
        File(root, "main/CommonRes/beards.brf").writeBytes(byteArrayOf(1, 2, 3, 4, 5))
        File(root, "main/CommonRes/hair.brf").writeBytes(byteArrayOf(1, 2, 3, 4, 5))
        // sword_mesh is the only mesh an item needs, and no loaded file holds that id, so it is
        // reported under items.
        write(File(native, "item_kinds1.txt"), "itemsfile version 3\n1\nitm_sword Sword Sword 1 sword_mesh 0\n")
        bridge.selectModule("native")
        // checkResources reports on the selected module, so Native is selected first.
        val report = call(bridge.checkResources()).getJSONObject("check").getJSONObject("report")
        assertFalse(report.getBoolean("failed"))
        assertEquals(3, report.getInt("loadedBrfs"))
        // missing_one has no file at all, while wb_beards_hair is reported apart, as a fallback
        // rather than as missing.
        assertEquals(JSONArray(listOf("Resource/missing_one.brf")).toString(), report.getJSONArray("missingBrfs").toString())
        assertEquals(JSONArray(listOf("Resource/wb_beards_hair.brf")).toString(), report.getJSONArray("fallbackBrfs").toString())
        assertEquals("[{\"kind\":\"items\",\"names\":[\"sword_mesh\"]}]", report.getJSONArray("groups").toString())
        val polled = call(bridge.getResourceCheck()).getJSONObject("check")
        assertFalse(polled.getBoolean("running"))
        // getResourceCheck, polled afterwards, returns the same finished report.
        assertEquals(report.toString(), polled.getJSONObject("report").toString())
    }

    @Test
    fun downloadedMapsAreListedAndDeleted() {
        write(File(root, "maps/big.sco"), "0123456789")
        write(File(root, "maps/small.sco"), "012")
        val maps = call(bridge.getDownloadedMaps()).getJSONArray("maps")
        // Maps come smallest first: small.sco is 3 bytes and big.sco 10, the reverse of name
        // order.
        assertEquals(listOf("small.sco", "big.sco"), List(maps.length()) { maps.getJSONObject(it).getString("id") })
        assertEquals(3L, maps.getJSONObject(0).getLong("bytes"))
        val left = call(bridge.deleteDownloadedMap("small.sco")).getJSONArray("maps")
        assertEquals(1, left.length())
        assertFalse(File(root, "maps/small.sco").exists())
        // Deleting a map that is already gone fails.
        assertFalse(call(bridge.deleteDownloadedMap("small.sco")).getBoolean("ok"))
    }

    @Test
    fun unknownModuleIdIsReported() {
        val reply = call(bridge.getModulePatches("nope"))
        assertFalse(reply.getBoolean("ok"))
        // The error quotes the id as it was given.
        assertEquals("unknown module 'nope'", reply.getString("error"))
    }
}
