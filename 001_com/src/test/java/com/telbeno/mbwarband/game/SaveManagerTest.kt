/*
 * Drives the SavedataBridge that MainActivity holds, under Robolectric, against an app-private
 * Savegames folder and a Native module folder on external storage. save() builds each save byte by
 * byte, and put() stores it under flat "Module\name.sav" names with set modification times.
 * Document picks are served by the PickedDocuments content provider over a temp directory. Direct
 * calls return JSON replies, which ok and error check. Picker-driven and gold calls finish on the
 * bridge's executor and hand their result to a script evaluated in the activity's WebView, which
 * pushed() reads back.
 */
package com.telbeno.mbwarband.game

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Base64
import android.webkit.WebView
import app.diagnostics.UiThreadTask
import app.diagnostics.WebBridge
import com.telbeno.mbwarband.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import stubs.PickedDocuments
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.zip.CRC32

/** The "SavedataManager" bridge as MainActivity builds it, on saves laid out as the game writes them. */
@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {
    /**
     * The activity is only built and given no lifecycle calls. A WebView is attached by hand so
     * the bridge has a view to evaluate its result script in.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).get().also { it.webView = WebView(it) }
    private val context = main.applicationContext
    private val module = File(Environment.getExternalStorageDirectory(), "mnb/patch/Modules/Native")
    private val saves = File(context.filesDir, "Savegames")
    /**
     * The bridge is also stored as main.savedataManager, so the activity and the tests act on the
     * same object.
     */
    private val bridge = SavedataBridge(context, GameManager(context), UiThreadTask(main, 3),
        WebBridge(main, 0), WebBridge(main, 1), WebBridge(main, 2)).also { main.savedataManager = it }

    @Before
    fun setUp() {
        // The module folder lives on external storage, so the read permission is granted before
        // any save is listed.
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        module.mkdirs()
        File(module, "module.ini").writeText("")
        // The last two columns are map coordinates. The castle at (12, -40) lies closer to the
        // player at (12.5, -40.25) than Sargoth at (10, -40) does, which lets the test show that
        // castles are skipped.
        File(module, "parties.txt").writeText(
            "partiesfile version 1\n" +
                " 1 p_town_1 Sargoth 0 0 0 0 0 0 0 0 0 10 -40\n" +
                " 2 p_town_2 Tihr 0 0 0 0 0 0 0 0 0 90 90\n" +
                " 3 p_castle_1 Castle_1 0 0 0 0 0 0 0 0 0 12 -40\n"
        )
        File(module, "scenes.txt").writeText("scenesfile version 1\n 2\nscn_random random 0\n 0\nscn_town_1_center town_1_center 0\n")
        saves.mkdirs()
        // put() turns the times 1000, 2000 and 3000 into seconds, and these set the listing order:
        // sg01, then the backup, then sg00.
        put("Native\\sg00.sav", save("Test save"), 1000)
        // The backup shares sg00's save name and player and differs only in level. With another
        // player name, no slot is found for it (see aBackupWithoutItsSlotIsNotRestored).
        put("Native\\last_savegame_backup.sav", save("Test save", level = 6), 2000)
        // Only sg01 ends in the 48-byte trailer that setGold checks and renews.
        put("Native\\sg01.sav", save("Other") + trailer(save("Other")), 3000)
        PickedDocuments.dir = Files.createTempDirectory("picked").toFile()
        File(PickedDocuments.dir, "t").mkdir()
        Robolectric.setupContentProvider(PickedDocuments::class.java, "picked")
    }

    /**
     * The raw reply is the assertion message, so a failed check shows the bridge's whole answer.
     */
    private fun ok(reply: String) = JSONObject(reply).also { assertTrue(reply, it.getBoolean("ok")) }

    private fun error(reply: String) = JSONObject(reply).also { assertFalse(reply, it.getBoolean("ok")) }.getString("error")

    /**
     * Gives the "id" of each save in the order the state lists them.
     */
    private fun ids(reply: JSONObject) = reply.getJSONObject("state").getJSONArray("saves").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }

    /** What the page's __DORVAZA_SAVEDATA_RESULT__ was last handed. */
    private fun pushed(): JSONObject {
        // An empty task is awaited on bridge.executor and the main looper is idled, so the
        // background work and the script it posts have run before the WebView is read.
        bridge.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        val prefix = "window.__DORVAZA_SAVEDATA_RESULT__&&window.__DORVAZA_SAVEDATA_RESULT__("
        val script = shadowOf(main.webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith(prefix))
        // The call's argument is a JSON string literal holding the reply. Wrapping it in brackets
        // lets JSONArray unquote it, and the inner text is then parsed as an object.
        return JSONObject(JSONArray("[" + script.removePrefix(prefix).removeSuffix(")") + "]").getString(0))
    }

    private fun picker(requestCode: Int): ShadowActivity.IntentForResult {
        shadowOf(Looper.getMainLooper()).idle()
        // The request codes seen in these tests are 1201 for import, 1202 for export and 1203 for
        // backup and restore.
        return shadowOf(main).nextStartedActivityForResult.also { assertEquals(requestCode, it.requestCode) }
    }

    private fun answer(pick: ShadowActivity.IntentForResult, uri: Uri?): JSONObject {
        // A null uri stands for the user backing out: RESULT_CANCELED with no data intent.
        // Otherwise the result is RESULT_OK with the uri as the intent's data.
        shadowOf(main).receiveResult(pick.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
        return pushed()
    }

    private fun import(name: String, bytes: ByteArray): JSONObject {
        // The file is written before the picker opens, so the uri resolves once the result is
        // delivered.
        File(PickedDocuments.dir, name).writeBytes(bytes)
        assertEquals("pickerOpened", ok(bridge.importSave()).getString("event"))
        return answer(picker(1201), Uri.parse("content://picked/$name"))
    }

    @Test
    fun getStateListsSavesWithHeaderBackupSlotAndNearestTown() {
        val state = ok(bridge.getState()).getJSONObject("state")
        val list = state.getJSONArray("saves")
        // Newest first by modification time: sg01 (3000 s), then the backup (2000 s), then sg00
        // (1000 s).
        assertEquals(listOf("Native\\sg01.sav", "Native\\last_savegame_backup.sav", "Native\\sg00.sav"), ids(ok(bridge.getState())))
        val sg00 = list.getJSONObject(2)
        assertEquals("Native", sg00.getString("moduleName"))
        assertEquals("sg00.sav", sg00.getString("fileName"))
        assertEquals("Test save", sg00.getJSONObject("metadata").getString("saveName"))
        assertEquals(7, sg00.getJSONObject("metadata").getInt("playerLevel"))
        // Site id 1 matches the party with id 1 in parties.txt, so the place name is Sargoth.
        assertEquals(1, sg00.getJSONObject("metadata").getInt("currentSiteId"))
        assertEquals("Sargoth", sg00.getString("currentPlaceName"))
        val map = sg00.getJSONObject("mapLocation")
        // 12.5 is the first float that save() writes after the main party's fourteen zero ints.
        assertEquals(12.5, map.getDouble("playerX"), 0.001)
        // The castle is nearer, but only towns count.
        assertEquals("p_town_1", map.getString("nearestTownId"))
        // From (12.5, -40.25) to Sargoth at (10, -40) the distance is sqrt(2.5² + 0.25²) =
        // sqrt(6.3125) ≈ 2.5125. The castle would have given about 0.559.
        assertEquals(2.5125, map.getDouble("nearestTownDistance"), 0.001)
        assertTrue(list.getJSONObject(1).getBoolean("backup"))
        // The backup is paired with sg00.sav, while sg01 carries a null backupSlot.
        assertEquals("sg00.sav", list.getJSONObject(1).getString("backupSlot"))
        assertTrue(list.getJSONObject(0).isNull("backupSlot"))
    }

    @Test
    fun importPicksASaveIntoTheFlatLayoutAndRefusesOthers() {
        val imported = import("sg05.sav", save("Imported"))
        assertEquals("imported", imported.getString("event"))
        assertTrue("Native\\sg05.sav" in ids(imported))
        // The picked file is stored under the flat name Native\sg05.sav with its bytes unchanged.
        assertArrayEquals(save("Imported"), File(saves, "Native\\sg05.sav").readBytes())
        assertEquals("A save named Native\\sg05.sav already exists", import("sg05.sav", save("Again")).getString("error"))
        // Neither refused import writes a file, so the folder holds the three setup saves plus
        // sg05.
        assertEquals("onlySavFiles", import("notes.txt", ByteArray(4)).getString("error"))
        assertEquals(4, saves.list()!!.size)
        // Backing out of the picker reports a "cancelled" event rather than an error.
        bridge.importSave()
        assertEquals("cancelled", answer(picker(1201), null).getString("event"))
    }

    @Test
    fun exportWritesTheSaveToTheCreatedDocument() {
        assertEquals("pickerOpened", ok(bridge.exportSave("Native\\sg01.sav")).getString("event"))
        val pick = picker(1202)
        // The create-document intent is titled with the save's module name.
        assertEquals("Native", pick.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The target document exists before the result arrives, as it would once a real picker had
        // created it.
        File(PickedDocuments.dir, "out.sav").createNewFile()
        assertEquals("exported", answer(pick, Uri.parse("content://picked/out.sav")).getString("event"))
        assertArrayEquals(File(saves, "Native\\sg01.sav").readBytes(), File(PickedDocuments.dir, "out.sav").readBytes())
    }

    @Test
    fun backupCopiesEverySaveIntoModuleFoldersAndRestoreBringsThemBack() {
        // Backup writes each flat save into a folder per module inside the tree, so
        // Native\sg01.sav becomes t/Native/sg01.sav.
        val tree = DocumentsContract.buildTreeDocumentUri("picked", "t")
        ok(bridge.backupSaves())
        assertEquals("backedUp", answer(picker(1203), tree).getString("event"))
        assertArrayEquals(File(saves, "Native\\sg01.sav").readBytes(), File(PickedDocuments.dir, "t/Native/sg01.sav").readBytes())
        saves.listFiles()!!.forEach { it.delete() }
        // Without confirmation, restoreSaves answers with an error at once and opens no picker.
        assertEquals("Savedata restore requires explicit confirmation", error(bridge.restoreSaves(false)))
        ok(bridge.restoreSaves(true))
        // All three saves come back from the tree into the emptied Savegames folder.
        assertEquals(3, ids(answer(picker(1203), tree)).size)
        assertTrue(File(saves, "Native\\sg00.sav").exists())
        // A folder with no save restores nothing.
        File(PickedDocuments.dir, "empty").mkdir()
        ok(bridge.restoreSaves(true))
        // A tree that holds no .sav file yields the error noSavFiles.
        assertEquals("noSavFiles", answer(picker(1203), DocumentsContract.buildTreeDocumentUri("picked", "empty")).getString("error"))
    }

    @Test
    fun removeNeedsConfirmationThenDeletesAndPrunesTheModuleFolder() {
        // A forward slash in the name makes a real Mod subfolder, unlike the flat backslash names.
        put("Mod/sg02.sav", save("Mod save"), 500)
        // An unconfirmed remove still answers with the state, which lists all four saves, and it
        // leaves the file in place.
        assertEquals(4, JSONObject(bridge.removeSave("Mod/sg02.sav", false)).getJSONObject("state").getJSONArray("saves").length())
        assertTrue(File(saves, "Mod/sg02.sav").exists())
        val left = ok(bridge.removeSave("Mod/sg02.sav", true))
        assertEquals("removed", left.getString("event"))
        // Once its only save is gone, the Mod folder itself is deleted.
        assertFalse(File(saves, "Mod").exists())
        assertEquals(3, ids(left).size)
    }

    @Test
    fun restoreBackupSwapsItWithItsSlot() {
        val live = File(saves, "Native\\sg00.sav").readBytes()
        val backup = File(saves, "Native\\last_savegame_backup.sav").readBytes()
        // This unconfirmed restore changes nothing. Otherwise the swap checked below would come
        // out reversed.
        error(bridge.restoreBackup("Native\\last_savegame_backup.sav", false))
        assertEquals("notBackup", error(bridge.restoreBackup("Native\\sg00.sav", true)))
        assertEquals("backupRestored", ok(bridge.restoreBackup("Native\\last_savegame_backup.sav", true)).getString("event"))
        // The two files trade contents: the slot takes the backup's bytes, and the backup takes
        // the old live bytes.
        assertArrayEquals(backup, File(saves, "Native\\sg00.sav").readBytes())
        assertArrayEquals(live, File(saves, "Native\\last_savegame_backup.sav").readBytes())
        // Every name still ends in .sav, so the swap leaves no other file behind.
        assertEquals(listOf(".sav"), saves.list()!!.map { it.takeLast(4) }.distinct())
    }

    @Test
    fun aBackupWithoutItsSlotIsNotRestored() {
        put("Native\\last_savegame_backup.sav", save("Test save", player = "Someone else"), 2000)
        // Rewriting the backup with another player name leaves it with no slot to pair with.
        assertEquals("backupSlotUnknown", error(bridge.restoreBackup("Native\\last_savegame_backup.sav", true)))
    }

    @Test
    fun readSaveGivesTheBytesAndWriteSaveReplacesThem() {
        val read = ok(bridge.readSave("Native\\sg01.sav")).getString("data")
        assertArrayEquals(File(saves, "Native\\sg01.sav").readBytes(), Base64.decode(read, Base64.DEFAULT))
        // A path that climbs out of the Savegames folder is reported as saveNotFound.
        assertEquals("saveNotFound", error(bridge.readSave("../outside.sav")))
        val edited = save("Edited")
        assertEquals("modified", ok(bridge.writeSave("Native\\sg00.sav", Base64.encodeToString(edited, Base64.NO_WRAP))).getString("event"))
        assertArrayEquals(edited, File(saves, "Native\\sg00.sav").readBytes())
        // An empty write is refused and shown as the save's parse error.
        val refused = JSONObject(bridge.writeSave("Native\\sg00.sav", ""))
        assertEquals("saveEmpty", refused.getString("error"))
        val list = refused.getJSONObject("state").getJSONArray("saves")
        // single() also fails if sg00 is listed twice or not at all.
        assertEquals("saveEmpty", (0 until list.length()).map(list::getJSONObject).single { it.getString("id") == "Native\\sg00.sav" }.getString("parseError"))
    }

    @Test
    fun setGoldWritesTheAmountRenewsTheTrailerChecksumAndRequestGoldReportsIt() {
        // setGold's direct reply only has to be ok. The goldChanged event arrives later through
        // the pushed script.
        assertEquals("goldChanged", ok(bridge.setGold("Native\\sg01.sav", 5000)).let { pushed() }.getString("event"))
        val bytes = File(saves, "Native\\sg01.sav").readBytes()
        val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // save() writes the gold, 1234, right after trp_player's name, and goldOffset locates that
        // int.
        assertEquals(5000, le.getInt(SaveManager.goldOffset(bytes)!!))
        // The checksum sits 12 bytes into the 48-byte trailer, after MAGIC and the payload length,
        // and covers every byte before the trailer.
        assertEquals(crc(bytes, bytes.size - 48), le.getInt(bytes.size - 36))
        bridge.requestGold("Native\\sg01.sav")
        assertEquals(5000, pushed().getInt("gold"))
    }

    @Test
    fun goldOutOfRangeDamagedTrailersAndUnknownSavesAreRefused() {
        // One billion is refused, and the refusal arrives through the pushed script.
        bridge.setGold("Native\\sg00.sav", 1_000_000_000)
        assertEquals("goldOutOfRange", pushed().getString("error"))
        // it[12] is the low byte of the stored CRC, so the trailer no longer matches its payload.
        val damaged = save("Other") + trailer(save("Other")).also { it[12] = (it[12] + 1).toByte() }
        put("Native\\sg01.sav", damaged, 3000)
        bridge.setGold("Native\\sg01.sav", 5)
        assertEquals("saveDamaged", pushed().getString("error"))
        // The refused setGold leaves the damaged file byte for byte as it was.
        assertArrayEquals(damaged, File(saves, "Native\\sg01.sav").readBytes())
        bridge.requestGold("Native\\sg09.sav")
        // sg09 was never written, so requestGold reports saveNotFound.
        assertEquals("saveNotFound", pushed().getString("error"))
    }

    private fun put(name: String, bytes: ByteArray, modified: Long) {
        // setLastModified takes milliseconds, so the seconds passed in are multiplied by 1000.
        File(saves, name).apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(modified * 1000) }
    }

    /**
     * CRC32 gives an unsigned 32-bit value as a Long. toInt keeps its low 32 bits, which compare
     * equal to the int read from the file.
     */
    private fun crc(bytes: ByteArray, length: Int) = CRC32().apply { update(bytes, 0, length) }.value.toInt()

    /**
     * The trailer holds MAGIC, the payload length and the payload CRC, and ByteBuffer.allocate
     * leaves the rest of the 48 bytes zero.
     */
    private fun trailer(payload: ByteArray) = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
        .put(SaveManager.MAGIC).putInt(payload.size).putInt(crc(payload, payload.size)).array()

    /** Header and game fields up to the current site, then the main party's record and the player troop's gold. */
    private fun save(name: String, player: String = "Tester", level: Int = 7): ByteArray {
        val out = ByteArrayOutputStream()
        // Ints are 4-byte little-endian. Strings are a length int followed by their UTF-8 bytes.
        fun int(value: Int) = out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
        fun str(text: String) = text.toByteArray().let { int(it.size); out.write(it) }
        int(0x52445257); int(1171); int(3)
        // The level and the player name are the fields the listing and the backup pairing read
        // back. The other header values are written as fixed test values.
        str(name); str(player); int(level); int(30.5f.toRawBits())
        repeat(12) { int(0) }
        int(12)
        repeat(8) { int(0) }
        str("")
        repeat(3) { int(0) }
        int(5); int(0); int(0); int(1)
        // "p_main_party" and "trp_player" are written as raw bytes with no length prefix, unlike
        // str(), and each is followed by the player's name.
        out.write("p_main_party".toByteArray()); str(player)
        repeat(14) { int(0) }
        // The map position follows as float bits, x 12.5 then y -40.25, and then a zero.
        int(12.5f.toRawBits()); int((-40.25f).toRawBits()); int(0)
        out.write("trp_player".toByteArray()); str(player); int(1234)
        return out.toByteArray()
    }
}
