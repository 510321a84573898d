package com.telbeno.mbwarband.game

import org.json.JSONObject

/**
 * State shared by every library manager: the lock over installed.json and the cached copy of the
 * library manifest, keyed on its modification time and length.
 */
object LibraryManager {
    val stateLock = Any()
    var cachedIndexKey: Pair<Long, Long>? = null
    var cachedIndex: JSONObject? = null
}
