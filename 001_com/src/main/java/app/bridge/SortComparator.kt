/*
 * Orders objects by an integer kind code, comparing manifest ids, node ranks or file names.
 */
package app.bridge

import java.io.File
import java.util.Comparator
import java.util.Locale

/**
 * The kind fixes the cast for both arguments; an argument of another type throws
 * ClassCastException.
 */
internal class SortComparator(private val kind: Int) : Comparator<Any> {
    override fun compare(first: Any, second: Any): Int = when (kind) {
        0 -> compareValues((first as ModManifest).id, (second as ModManifest).id)
        // A lower preferredOrder sorts first.
        1 -> compareValues((first as Node).preferredOrder, (second as Node).preferredOrder)
        2 -> compareValues((first as File).name, (second as File).name)
        // Kinds 2 and 3 are case-sensitive, so "B.txt" comes before "a.txt"; any other kind
        // lowercases first and puts "a.txt" first.
        3 -> compareValues((first as File).name, (second as File).name)
        else -> compareValues((first as File).name.lowercase(Locale.ROOT), (second as File).name.lowercase(Locale.ROOT))
    }
}
