/*
 * Each mode casts both sides to a type fixed by that mode, so passing other types throws
 * ClassCastException. Modes 0, 1, 2, 4 and 5 use the delegate as a comparator. Mode 3 uses it as
 * TouchControls, and any other mode chains to a delegate TieBreakComparator.
 */
package com.telbeno.mbwarband.game

import android.view.View
import app.bridge.InstalledMod
import app.bridge.Node
import java.io.File

// Orders by the delegate comparator; ties are broken by a key that depends on the mode.
@Suppress("UNCHECKED_CAST")
class TieBreakComparator(val mode: Int, val delegate: Any) : Comparator<Any> {
    override fun compare(left: Any, right: Any): Int = when (mode) {
        0 -> (delegate as Comparator<Any>).compare(left, right).let {
            if (it == 0) compareValues((left as DownloadedMap).name.lowercase(), (right as DownloadedMap).name.lowercase()) else it
        }
        1 -> (delegate as Comparator<Any>).compare(left, right).let {
            if (it == 0) compareValues(left as String, right as String) else it
        }
        2 -> (delegate as Comparator<Any>).compare(left, right).let {
            if (it == 0) compareValues(left as String, right as String) else it
        }
        // false sorts before true, so the pad view goes last.
        3 -> compareValues((left as View) === (delegate as TouchControls).pad, (right as View) === delegate.pad)
        4 -> (delegate as Comparator<Any>).compare(left, right).let {
            if (it == 0) compareValues((left as Node).manifest.id, (right as Node).manifest.id) else it
        }
        5 -> (delegate as Comparator<Any>).compare(left, right).let {
            // Bundled mods sort before unbundled ones on a tie.
            if (it == 0) compareValues(!(left as InstalledMod).bundled, !(right as InstalledMod).bundled) else it
        }
        else -> (delegate as TieBreakComparator).compare(left, right).let {
            // The older manifest.json sorts first; a missing file reads as 0 and sorts earliest.
            if (it == 0) compareValues(File((left as InstalledMod).packageDirectory, "manifest.json").lastModified(), File((right as InstalledMod).packageDirectory, "manifest.json").lastModified()) else it
        }
    }
}
