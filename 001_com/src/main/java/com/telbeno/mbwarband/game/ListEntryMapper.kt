/*
 * Turns a (text, line) pair into a text entry for items[line + offset], prefixing text with
 * items[offset]; out-of-range indexes give null.
 */
package com.telbeno.mbwarband.game

class ListEntryMapper(
    val offset: Int,
    val prefix: String,
    val items: List<String>
) : (Any?) -> Any? {
    override fun invoke(raw: Any?): Any? {
        val (value, line) = raw as Pair<*, *>
        val text = value as String
        val index = (line as Number).toInt() + offset
        return items.getOrNull(index)?.let {
            ModuleDataLoader.createTextEntry(prefix, items[offset] + text, it)
        }
    }
}
