/*
 * Exercises PatchRegistry's text-replacement path on a temporary module folder. A ModulePatch with
 * a StringReplace edit swaps one length-prefixed string in materials.brf for another. patchStatus
 * is checked before and after applyPatch, and once more when the find occurs twice.
 */
package com.telbeno.mbwarband.game

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The apply path of a text replacement, which no built-in patch reaches while its literals are blank. */
class PatchRegistryTest {
    @get:Rule val folder = TemporaryFolder()

    private val patch = ModulePatch("p", "M", mapOf("en" to "x"),
        StringReplace("materials.brf", listOf(TextEdit(PatchRegistry.encodeInt(4) + "krag", PatchRegistry.encodeInt(5) + "ocean"))), 32)

    @Test
    fun applyReplacesTheFindOnceAndKeepsTheOtherBytes() {
        val module = folder.newFolder("Module")
        val file = java.io.File(module, "materials.brf")
        // 0xFF, the 0xC3 0x00 pair and a lone 0x80 are not valid UTF-8. Keeping them shows that
        // the apply leaves raw bytes outside the match untouched.
        val head = byteArrayOf(0xFF.toByte(), 0xC3.toByte(), 0x00)
        file.writeBytes(head + byteArrayOf(4, 0, 0, 0) + "krag".toByteArray() + byteArrayOf(0x80.toByte()))
        assertEquals(PatchStatus.AVAILABLE, PatchRegistry.patchStatus(patch, module))
        PatchRegistry.applyPatch(patch, module)
        assertArrayEquals(head + byteArrayOf(5, 0, 0, 0) + "ocean".toByteArray() + byteArrayOf(0x80.toByte()), file.readBytes())
        assertEquals(PatchStatus.APPLIED, PatchRegistry.patchStatus(patch, module))
        // Applying again changes nothing.
        PatchRegistry.applyPatch(patch, module)
        // The size stays 3 + 4 + 5 + 1 = 13 bytes, so the second apply inserted nothing.
        assertEquals(head.size + 4 + 5 + 1, file.readBytes().size)
    }

    @Test
    fun aFindThatOccursTwiceDoesNotApply() {
        val module = folder.newFolder("Module")
        // The find written twice makes the match ambiguous. The status is NOT_APPLICABLE, and
        // applyPatch throws instead of editing either copy.
        java.io.File(module, "materials.brf").writeText((PatchRegistry.encodeInt(4) + "krag").repeat(2))
        assertEquals(PatchStatus.NOT_APPLICABLE, PatchRegistry.patchStatus(patch, module))
        assertThrows(IllegalStateException::class.java) { PatchRegistry.applyPatch(patch, module) }
    }
}
