/*
 * Checks that SavegameUtils.copySavegames moves saves between flat "Module\name.sav" files and
 * Module/name.sav subfolders in both directions. Where both copies exist, the newer file keeps its
 * contents.
 */
package com.telbeno.mbwarband.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavegameUtilsTest {
    @Test
    fun copySavegamesMovesSavesBetweenFlatAndPerModuleLayouts() {
        val context = RuntimeEnvironment.getApplication()
        val root = File(context.filesDir, "Savegames").apply { mkdirs() }
        // The flat sg01 (2,000,000 ms) is older than the per-module sg01 (3,000,000 ms), so going
        // to folders copies only sg00 and returns 1.
        File(root, "Native\\sg00.sav").apply { writeText("flat"); setLastModified(1_000_000) }
        File(root, "Native\\sg01.sav").apply { writeText("older"); setLastModified(2_000_000) }
        File(root, "Native/sg01.sav").apply { parentFile!!.mkdirs(); writeText("newer"); setLastModified(3_000_000) }
        // A newer target is kept.
        assertEquals(1, SavegameUtils.copySavegames(context, true))
        assertEquals("flat", File(root, "Native/sg00.sav").readText())
        assertEquals("newer", File(root, "Native/sg01.sav").readText())
        File(root, "Native/new_game.sav").writeText("new")
        // Going back to the flat layout, the newer per-module sg01 replaces the older flat copy.
        // new_game.sav gets no flat copy.
        SavegameUtils.copySavegames(context, false)
        assertEquals("newer", File(root, "Native\\sg01.sav").readText())
        assertFalse(File(root, "Native\\new_game.sav").exists())
    }
}
