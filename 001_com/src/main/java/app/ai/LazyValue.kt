/*
 * Computes one of four deferred values, chosen by type and taken from target when invoked. The
 * value is the cancel flag of a DownloadState, whether a WindowColour is among the supported color
 * formats, the asset names under mods, or an iterator over an IntArray.
 */
package app.ai

import app.bridge.ModRepository
import app.graphics.ColorFormats
import com.telbeno.mbwarband.game.WindowColour

class LazyValue(
    val type: Int,
    val target: Any?
) : () -> Any? {

    override fun invoke(): Any? {
        return when (this.type) {
            0 -> (target as DownloadState).cancelled
            1 -> {
                val formats = ColorFormats.supportedFormats()
                // When no supported format list is available, the colour counts as supported.
                formats?.contains(target as WindowColour) ?: true
            }
            2 -> (target as ModRepository).assets.list("mods").orEmpty().toList()
            else -> (target as IntArray).iterator()
        }
    }
}
