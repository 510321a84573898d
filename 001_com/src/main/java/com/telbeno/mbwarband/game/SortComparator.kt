/*
 * Collects many sort orders behind one Comparator selected by mode, each branch casting its
 * arguments to the type it sorts.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.util.Comparator
import java.util.Locale

class SortComparator(val mode: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (mode) {
        // compareValues puts false before true, so mode 0 puts l10n_ keys first, 4 puts native
        // first, 5 and 6 put en first, 7 and 9 put non-empty conditions first and 8 puts enabled
        // presets last.
        0 -> compareValues(
            !((a as Map.Entry<*, *>).key as String).startsWith("l10n_"),
            !((b as Map.Entry<*, *>).key as String).startsWith("l10n_")
        )
        1 -> compareValues(((b as Map.Entry<*, *>).key as String).length, ((a as Map.Entry<*, *>).key as String).length)
        // Passing b before a gives descending order: modes 1 and 2 put longer keys and larger
        // values first, with null values last, and 15 and 16 put the newest first.
        2 -> compareValues((b as Map.Entry<*, *>).value as Int?, (a as Map.Entry<*, *>).value as Int?)
        3 -> compareValues((a as DownloadedMap).bytes, (b as DownloadedMap).bytes)
        4 -> compareValues((b as InstalledGameModule).id == "native", (a as InstalledGameModule).id == "native")
        5, 6 -> compareValues(a as String != "en", b as String != "en")
        7, 9 -> compareValues((a as GamepadFunction).condition.isEmpty(), (b as GamepadFunction).condition.isEmpty())
        8 -> compareValues(
            ((a as PresetChange).key == "enabled" && a.value.toBoolean()),
            ((b as PresetChange).key == "enabled" && b.value.toBoolean())
        )
        10 -> compareValues((a as LauncherLanguage).code, (b as LauncherLanguage).code)
        11 -> compareValues((a as File).name, (b as File).name)
        12 -> compareValues((a as File).name.lowercase(Locale.ROOT), (b as File).name.lowercase(Locale.ROOT))
        13 -> compareValues((a as File).name, (b as File).name)
        14 -> compareValues(ModuleDataLoader.csvFileOrder((a as TextEntry).label), ModuleDataLoader.csvFileOrder((b as TextEntry).label))
        15 -> compareValues((b as File).lastModified(), (a as File).lastModified())
        16 -> compareValues((b as SavedataEntry).modifiedAt, (a as SavedataEntry).modifiedAt)
        else -> compareValues((a as File).name, (b as File).name)
    }
}
