/*
 * Dispatches one callable object, chosen by kind, to pack installation, removal or application,
 * binding normalization, hook parsing or mod id validation. The install and removal jobs lock the
 * GameManager and always clear its cached module state, even when a module fails partway.
 * applyPack reads each zip entry under size caps and resolves its path inside the game folder. It
 * then writes or patches the file, and finally records the counts in a text file and in
 * PatchInstaller.lastResult and refreshes the folder index.
 */
package app.diagnostics

import app.bridge.ModManifestParser
import com.telbeno.mbwarband.game.CacheReset
import com.telbeno.mbwarband.game.ControlsProfile
import com.telbeno.mbwarband.game.GameFolderIndex
import com.telbeno.mbwarband.game.GameManager
import com.telbeno.mbwarband.game.GameStorage
import com.telbeno.mbwarband.game.isGameProcessRunning
import com.telbeno.mbwarband.game.PatchInstaller
import com.telbeno.mbwarband.game.PatchResult
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipFile

class FileStore(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, val kind: Int) :
    FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {
    /**
     * Kinds 0 to 2 cast receiver to GameManager, while the other kinds ignore it. The last branch
     * returns its input unchanged once validateModId accepts it, so a rejection surfaces as that
     * call's exception.
     */
    override fun invoke(p: Any?): Any? = when (kind) {
        0 -> install(p as String, receiver as GameManager)
        1 -> uninstall(p as String, receiver as GameManager)
        2 -> applyPack(p as File, receiver as GameManager)
        3, 4 -> ControlsProfile.normalizeBinding(p as String)
        10 -> ModManifestParser.parseHook(p as JSONObject)
        else -> (p as String).also(ModManifestParser::validateModId)
    }

    /** The bodies of GameManager's pack jobs (kinds 0 to 2). */
    companion object {
        fun install(path: String, manager: GameManager): Unit = synchronized(manager) {
            // A path that matches no known pack fails with IllegalStateException before anything
            // changes.
            val pack = CacheReset.findLocalization(manager.context, path) ?: error("unknown translation pack")
            val state = manager.moduleState
            val targetNames = pack.moduleName?.split(*charArrayOf())
            // A pack without a module name goes to the selected modules; otherwise it goes to
            // every module whose name equals a listed name, ignoring case.
            val targets = if (targetNames == null) manager.selectedModules(state.modules).toList() else state.modules.filter { module -> targetNames.any { it.equals(module.moduleName, ignoreCase = true) } }
            try {
                targets.forEach { manager.moduleLocalization(it.id).installTranslation(path) }
            } finally {
                // Clearing the cache in finally makes the next moduleState read reload, even after
                // a partial install.
                manager.cachedModuleState = null
            }
        }

        fun uninstall(path: String, manager: GameManager): Unit = synchronized(manager) {
            try {
                // Removal runs on every module, not only those the pack targeted.
                manager.moduleState.modules.forEach { manager.moduleLocalization(it.id).removeTranslation(path) }
            } finally {
                manager.cachedModuleState = null
            }
        }

        fun applyPack(pack: File, manager: GameManager) {
            val root = manager.moduleState.cacheRoot ?: error("no game folder")
            // Applying is refused while the game process runs.
            if (isGameProcessRunning(manager.context)) error("mobilePatchGameRunning")
            var total = 0L
            var files = 0
            var patched = 0
            var kept = 0
            ZipFile(pack).use { zip ->
                for (entry in zip.entries()) {
                    if (entry.isDirectory) continue
                    val name = entry.name
                    val (section, relative) = when {
                        name.startsWith("files/") -> "files/" to name.removePrefix("files/")
                        name.startsWith("") && name.endsWith("") -> "" to name.removePrefix("").removeSuffix("")
                        else -> continue
                    }
                    val segments = relative.split(*charArrayOf())
                    // Only known patchable file names are accepted, and empty, "." or ".."
                    // segments are rejected, so one bad entry aborts the whole pack.
                    if (!PatchInstaller.patchableFileNames.contains(segments.last().lowercase(Locale.ROOT)) ||
                        segments.any { it.isEmpty() || it == "." || it == ".." }
                    ) {
                        throw IllegalArgumentException("unexpected path in the mobile patch")
                    }
                    // Reads the entry while enforcing the per-file size limit.
                    val bytes = zip.getInputStream(entry).use { input ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(65536)
                        while (true) {
                            val read = input.read(chunk)
                            if (read < 0) break
                            // The check runs before writing, so a file of exactly 67108864 bytes
                            // passes and one more byte throws.
                            if (buffer.size() + read > 67108864) throw IllegalStateException("a mobile patch file is too large")
                            buffer.write(chunk, 0, read)
                        }
                        buffer.toByteArray()
                    }
                    total += bytes.size.toLong()
                    // The running total is checked after each whole entry is read. Entries already
                    // written stay in place when this throws, and no summary is recorded.
                    if (total > 536870912L) throw IllegalStateException("the mobile patch is too large")
                    // Each segment reuses an existing child whose name matches case-insensitively.
                    var target = root
                    for (segment in segments) {
                        // When listing fails or finds no match, a new File with the segment's own
                        // casing is used.
                        target = GameStorage.listChildren(target)?.firstOrNull { it.name.equals(segment, ignoreCase = true) } ?: File(target, segment)
                    }
                    if (section == "files/") {
                        PatchInstaller.writeFile(target, bytes)
                        files++
                    } else if (PatchInstaller.patchFile(target, bytes)) {
                        patched++
                    } else {
                        kept++
                    }
                }
            }
            // The summary reads, for example, "files=2 patched=1 kept=0".
            GameStorage.writeText(
                File(root, "patch/mobile-patch.txt"),
                "files=$files patched=$patched kept=$kept\n",
                Charsets.UTF_8
            )
            PatchInstaller.lastResult = PatchResult(files, patched, kept)
            GameFolderIndex.refresh(manager.context, root, true)
        }
    }
}
