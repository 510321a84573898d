package app.bridge

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ModRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun extract(files: Map<String, ByteArray>): File {
        val zip = File(context.cacheDir, "p.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            files.forEach { (name, data) -> out.putNextEntry(ZipEntry("pkg/$name")); out.write(data); out.closeEntry() }
        }
        return File(context.cacheDir, "staging/pkg").also { it.mkdirs(); ModRepository.extractArchive(zip, it) }
    }

    @Test
    fun packagesAreExtractedWithoutStrayFilesAndNeedTheDeviceObject() {
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        val hook = JSONObject().put("", "p1").put("mechanism", "PATCH").put("behavior", "EXCLUSIVE")
            .put("target", "libMBExpMobile.so").put("offset", "0x1000").put("length", 8)
        val manifest = JSONObject().put("id", "test.alpha").put("name", "Alpha").put("author", "T").put("summary", "S")
            .put("category", "misc").put("version", "1.0.0").put("modAbi", 1).put("hooks", JSONArray().put(hook))
            .toString().toByteArray()
        val repository = ModRepository(context, linkedSetOf("builtin.ui-adjust"))
        val abi = ModRepository.selectAbi()

        val dir = extract(mapOf("manifest.json" to manifest, "mod.arm64.o" to ByteArray(8), "README.txt" to ByteArray(2)))
        val mod = repository.validatePackage(dir, abi, emptyMap(), dir.parentFile!!)
        assertEquals(listOf("manifest.json", "mod.arm64.o"), dir.list()!!.sorted())
        assertEquals(HookDeclaration("p1", HookMechanism.PATCH, HookBehavior.EXCLUSIVE, null, "libMBExpMobile.so", null, 0x1000, 8), mod.manifest.hooks.single())
        assertEquals(ReviewStatus.UNREVIEWED, mod.reviewStatus)

        dir.parentFile!!.deleteRecursively()
        val noObject = extract(mapOf("manifest.json" to manifest, "mod.armv7.o" to ByteArray(8)))
        val error = assertThrows(IllegalArgumentException::class.java) { repository.validatePackage(noObject, abi, emptyMap(), noObject.parentFile!!) }
        assertEquals("test.alpha: package does not support arm64-v8a", error.message)
    }
}
