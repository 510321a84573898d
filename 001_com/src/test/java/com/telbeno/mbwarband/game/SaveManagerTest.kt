package com.telbeno.mbwarband.game

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** The save jobs as SavedataBridge calls them, on saves laid out as the game writes them. */
@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val module = File(context.cacheDir, "Modules/Native")
    private val manager = SaveManager(context) { module }
    private val saves = File(context.filesDir, "Savegames")

    @Before
    fun setUp() {
        module.mkdirs()
        File(module, "parties.txt").writeText(
            "partiesfile version 1\n" +
                " 1 p_town_1 Sargoth 0 0 0 0 0 0 0 0 0 10 -40\n" +
                " 2 p_town_2 Tihr 0 0 0 0 0 0 0 0 0 90 90\n" +
                " 3 p_castle_1 Castle_1 0 0 0 0 0 0 0 0 0 12 -40\n"
        )
        File(module, "scenes.txt").writeText("scenesfile version 1\n 2\nscn_random random 0\n 0\nscn_town_1_center town_1_center 0\n")
        saves.mkdirs()
        put("Native\\sg00.sav", save("Test save"), 1000)
        put("Native\\last_savegame_backup.sav", save("Test save", level = 6), 2000)
        put("Native\\sg01.sav", save("Other") + trailer(save("Other")), 3000)
    }

    @Test
    fun listsSavesWithHeaderBackupSlotAndNearestTown() {
        val list = manager.listSaves().saves
        assertEquals(listOf("Native\\sg01.sav", "Native\\last_savegame_backup.sav", "Native\\sg00.sav"), list.map { it.id })
        val sg00 = list.last()
        assertEquals("Native", sg00.moduleName)
        assertEquals("sg00.sav", sg00.fileName)
        assertEquals("Test save", sg00.parsed!!.saveName)
        assertEquals(7, sg00.parsed!!.playerLevel)
        assertEquals(1234, sg00.parsed!!.playerGold)
        assertEquals(1, sg00.parsed!!.currentSiteId)
        assertEquals("Sargoth", sg00.currentPlaceName)
        assertEquals(12.5f, sg00.mapLocation!!.playerX)
        // The castle is nearer, but only towns count.
        assertEquals("p_town_1", sg00.mapLocation!!.nearestTownId)
        assertEquals(2.5125f, sg00.mapLocation!!.nearestTownDistance!!, 0.001f)
        assertTrue(list[1].backup)
        assertEquals("sg00.sav", list[1].backupSlot)
        assertEquals(null, list[0].backupSlot)
    }

    @Test
    fun removeNeedsConfirmationThenDeletesAndPrunesTheModuleFolder() {
        put("Mod/sg02.sav", save("Mod save"), 500)
        assertThrows(IllegalArgumentException::class.java) { manager.removeSave("Mod/sg02.sav", false) }
        assertTrue(File(saves, "Mod/sg02.sav").exists())
        val left = manager.removeSave("Mod/sg02.sav", true)
        assertFalse(File(saves, "Mod").exists())
        assertEquals(3, left.saves.size)
    }

    @Test
    fun restoreBackupSwapsItWithItsSlot() {
        val live = File(saves, "Native\\sg00.sav").readBytes()
        val backup = File(saves, "Native\\last_savegame_backup.sav").readBytes()
        assertThrows(IllegalArgumentException::class.java) { manager.restoreBackup("Native\\last_savegame_backup.sav", false) }
        assertEquals("notBackup", assertThrows(IllegalArgumentException::class.java) { manager.restoreBackup("Native\\sg00.sav", true) }.message)
        manager.restoreBackup("Native\\last_savegame_backup.sav", true)
        assertArrayEquals(backup, File(saves, "Native\\sg00.sav").readBytes())
        assertArrayEquals(live, File(saves, "Native\\last_savegame_backup.sav").readBytes())
        assertEquals(listOf(".sav"), saves.list()!!.map { it.takeLast(4) }.distinct())
    }

    @Test
    fun aBackupWithoutItsSlotIsNotRestored() {
        put("Native\\last_savegame_backup.sav", save("Test save", player = "Someone else"), 2000)
        assertEquals("backupSlotUnknown", assertThrows(IllegalStateException::class.java) {
            manager.restoreBackup("Native\\last_savegame_backup.sav", true)
        }.message)
    }

    @Test
    fun readSaveGivesTheFileBytes() {
        assertArrayEquals(File(saves, "Native\\sg01.sav").readBytes(), manager.readSaveBytes("Native\\sg01.sav"))
        assertThrows(IllegalArgumentException::class.java) { manager.readSaveBytes("../outside.sav") }
    }

    @Test
    fun setGoldWritesTheAmountAndRenewsTheTrailerChecksum() {
        manager.modifyGold("Native\\sg01.sav", 5000)
        val bytes = File(saves, "Native\\sg01.sav").readBytes()
        val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(5000, le.getInt(SaveManager.goldOffset(bytes)!!))
        assertEquals(crc(bytes, bytes.size - 48), le.getInt(bytes.size - 36))
        assertEquals(5000, manager.findSaveById("Native\\sg01.sav").parsed!!.playerGold)
        manager.modifyGold("Native\\sg00.sav", 0)
        assertEquals(0, manager.findSaveById("Native\\sg00.sav").parsed!!.playerGold)
    }

    @Test
    fun goldOutOfRangeAndDamagedTrailersAreRefused() {
        for (gold in listOf(-1, 1_000_000_000)) {
            assertEquals("goldOutOfRange", assertThrows(IllegalArgumentException::class.java) {
                manager.modifyGold("Native\\sg00.sav", gold)
            }.message)
        }
        val damaged = save("Other") + trailer(save("Other")).also { it[12] = (it[12] + 1).toByte() }
        put("Native\\sg01.sav", damaged, 3000)
        assertEquals("saveDamaged", assertThrows(IllegalStateException::class.java) {
            manager.modifyGold("Native\\sg01.sav", 5)
        }.message)
        assertArrayEquals(damaged, File(saves, "Native\\sg01.sav").readBytes())
    }

    private fun put(name: String, bytes: ByteArray, modified: Long) {
        File(saves, name).apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(modified * 1000) }
    }

    private fun crc(bytes: ByteArray, length: Int) = CRC32().apply { update(bytes, 0, length) }.value.toInt()

    private fun trailer(payload: ByteArray) = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
        .put(SaveManager.MAGIC).putInt(payload.size).putInt(crc(payload, payload.size)).array()

    /** Header and game fields up to the current site, then the main party's record and the player troop's gold. */
    private fun save(name: String, player: String = "Tester", level: Int = 7): ByteArray {
        val out = ByteArrayOutputStream()
        fun int(value: Int) = out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
        fun str(text: String) = text.toByteArray().let { int(it.size); out.write(it) }
        int(0x52445257); int(1171); int(3)
        str(name); str(player); int(level); int(30.5f.toRawBits())
        repeat(12) { int(0) }
        int(12)
        repeat(8) { int(0) }
        str("")
        repeat(3) { int(0) }
        int(5); int(0); int(0); int(1)
        out.write("p_main_party".toByteArray()); str(player)
        repeat(14) { int(0) }
        int(12.5f.toRawBits()); int((-40.25f).toRawBits()); int(0)
        out.write("trp_player".toByteArray()); str(player); int(1234)
        return out.toByteArray()
    }
}
