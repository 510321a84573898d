package tool

import android.content.Context
import app.collect.clearHalfFiles
import app.collect.uiHalfFile
import app.collect.validityFile
import app.collect.writeFileAtomically

/**
 * Session upkeep of the tool process, by [kind]: 0 on a fresh start drops the half files of the
 * last run, 1 after the served set verifies writes the UI half (the validity record's first half).
 */
class AppContextTask(@JvmField val context: Context, @JvmField val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            clearHalfFiles(context)
        } else {
            val record = validityFile(context).takeIf { it.isFile }?.readBytes() ?: return
            if (record.size == 32) writeFileAtomically(uiHalfFile(context), record.copyOfRange(0, 16))
        }
    }
}
