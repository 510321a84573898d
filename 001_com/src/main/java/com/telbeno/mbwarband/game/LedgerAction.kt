package com.telbeno.mbwarband.game

import org.json.JSONObject
import java.io.File

// Removes an entry from the ledger JSON (actions 0 and 1) or writes the value to a file (actions 2 and 3).
class LedgerAction(
    val value: String,
    val action: Int
) : (Any?) -> Unit {
    override fun invoke(target: Any?) {
        // The action code fixes the target type; a target of the wrong type throws. Removing an
        // absent entry does nothing.
        when (action) {
            0 -> (target as JSONObject).optJSONObject("localization")?.remove(value)
            1 -> (target as JSONObject).optJSONObject("resource")?.remove(value)
            2 -> GameStorage.writeBytes(target as File, value.toByteArray(Charsets.UTF_8))
            else -> GameStorage.writeText(target as File, value, Charsets.UTF_8)
        }
    }
}
