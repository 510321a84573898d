/*
 * Runs one bridge or parsing action, chosen by tag, against untyped constructor arguments that
 * each tag casts differently. Tags 0 to 2 remove, cancel or start a model download. They resolve
 * the model through parseSettings and modelRefFor, then use the model file path as the key into
 * the bridge's activeDownloads. Any other tag decodes a member reference from a DexFile buffer at
 * the given offset. Its owner and payload are then the string table and the type table.
 */
package app.ai

import app.bridge.DexFile
import app.bridge.MemberRef
import app.collect.modelRefFor
import app.collect.modelFileFor
import app.collect.partFileOf
import app.diagnostics.WebTask
import java.io.Serializable

class ModelCommand(
    val owner: Any?,
    val settings: Any?,
    val payload: Serializable?,
    val tag: Int,
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        return when (this.tag) {
            // Removal first flags the running download as cancelled so its thread can stop, then
            // drops the entry and deletes both the finished file and its partial file.
            0 -> {
                val bridge = this.owner as AiModBridge
                val settings = this.settings as String
                val kind = this.payload as String
                val model = modelRefFor(bridge.parseSettings(settings), kind)
                val path = modelFileFor(bridge.context, model).path
                bridge.activeDownloads[path]?.cancelled = true
                bridge.activeDownloads.remove(path)

                val target = modelFileFor(bridge.context, model)
                target.delete()
                partFileOf(target).delete()
                Unit
            }
            1 -> {
                val bridge = this.owner as AiModBridge
                val settings = this.settings as String
                val kind = this.payload as String
                // Cancel only sets the flag; the entry stays in the map, so a later download call
                // sees that it is no longer running only once the download clears inProgress.
                bridge.activeDownloads[modelFileFor(bridge.context, modelRefFor(bridge.parseSettings(settings), kind)).path]?.cancelled = true
                Unit
            }
            2 -> {
                val bridge = this.owner as AiModBridge
                val settings = this.settings as String
                val kind = this.payload as String
                val model = modelRefFor(bridge.parseSettings(settings), kind)
                // The check is on the file name only, so "x.GGUF" passes and "model.bin" throws
                // before anything is touched.
                if (!model.file.endsWith(".gguf", ignoreCase = true)) {
                    throw IllegalArgumentException("only GGUF models are supported")
                }

                val target = modelFileFor(bridge.context, model)
                val path = target.path
                val currentDownload = bridge.activeDownloads[path]
                // Start a new download unless one is already running for this file
                if (currentDownload == null || !currentDownload.inProgress) {
                    val download = DownloadState()
                    // A total of -1 marks the size as not yet known.
                    download.total = -1L
                    download.inProgress = true
                    // The entry is stored before the thread starts, so a repeated download call
                    // during the run sees inProgress and does not start a second thread.
                    bridge.activeDownloads[path] = download
                    Thread(WebTask(bridge, model, download, 7), "AiMod download").start()
                }
                Unit
            }
            else -> {
                // The record layout is a uint16 class type index at offset, a uint16 type index at
                // offset+2, and an int name index at offset+4. The result is null when the class
                // descriptor does not convert to a class name.
                val offset = input as Int
                val dex = this.settings as DexFile
                val nameIndex = dex.buffer.getInt(offset + 4)
                val name = (this.owner as ArrayList<*>)[nameIndex] as String
                val classIndex = dex.readUint16(offset)
                val types = this.payload as ArrayList<*>
                val classDescriptor = types[classIndex] as String
                val signature = name + ":" + types[dex.readUint16(offset + 2)]
                val className = DexFile.descriptorToClassName(classDescriptor)

                if (className != null) {
                    MemberRef(className, name, signature)
                } else {
                    null
                }
            }
        }
    }
}
