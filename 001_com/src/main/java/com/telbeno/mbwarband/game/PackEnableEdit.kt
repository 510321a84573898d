package com.telbeno.mbwarband.game

import org.json.JSONObject

// Sets the enabled flag of an installed resource pack in the ledger JSON.
class PackEnableEdit(
    val packName: String,
    val enabled: Boolean
) : (JSONObject) -> Unit {
    override fun invoke(ledger: JSONObject) {
        // Throws if the pack is not installed.
        val pack = ledger.optJSONObject("resource")?.optJSONObject(packName)
            ?: error("the pack is not installed")
        // The pack object is changed in place inside the given ledger; nothing is written here.
        pack.put("enabled", enabled)
    }
}
