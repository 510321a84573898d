package com.telbeno.mbwarband.game

import java.io.File

/**
 * The game's settings file (`rgl_config.txt`), `key = value` per line. Values given to
 * [setValues] wait until [save]; [update] writes at once. Other lines are kept as they are.
 */
class GameConfigFile(val file: File) {
    private val pending = LinkedHashMap<String, String>()

    fun read(): GameConfigState = toConfigState()

    fun toConfigState(): GameConfigState {
        val exists = file.isFile
        val writable = if (exists) file.canWrite() else file.parentFile?.canWrite() == true
        return runCatching {
            val entries = if (exists) parseKeyValuePairs(file.readText(Charsets.UTF_8)) else emptyList()
            GameConfigState(file.path, exists, exists && file.canRead(), writable, entries)
        }.getOrElse { GameConfigState(file.path, exists, false, writable, emptyList(), it.message) }
    }

    fun setValues(values: Map<String, String>) {
        pending.putAll(values)
    }

    fun save() {
        update(pending)
        pending.clear()
    }

    /** Replaces the value of every line of a changed key and appends the keys not found. */
    fun update(changes: Map<String, String>) {
        if (changes.isEmpty()) return
        val seen = HashSet<String>()
        val text = if (file.isFile) file.readText(Charsets.UTF_8) else ""
        val updated = StringBuilder(text.replaceMatches { line ->
            val key = line.substringBefore('=', "").trim()
            changes[key]?.let { value -> seen += key; "$key = $value" } ?: line
        })
        for ((key, value) in changes) if (key !in seen) {
            if (updated.isNotEmpty() && !updated.endsWith("\n")) updated.append('\n')
            updated.append(key).append(" = ").append(value).append('\n')
        }
        file.writeTextAtomically(updated.toString())
    }

    fun reset() {
        pending.clear()
        if (file.exists() && !file.delete()) throw IllegalStateException("could not reset ${file.name}")
    }
}
