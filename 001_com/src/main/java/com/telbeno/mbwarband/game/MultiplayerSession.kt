/*
 * Carries a multiplayer module, profile version, join string and host flag. It writes them either
 * as Intent extras, which PollingTask reads back under the same keys, or as a parameter map.
 */
package com.telbeno.mbwarband.game

import android.content.Intent

data class MultiplayerSession(
    val module: String,
    val version: Int,
    val join: String,
    val host: Boolean
) {
    fun writeToIntent(intent: Intent) {
        intent.putExtra("multiplayer_session_module", module)
        intent.putExtra("multiplayer_session_version", version)
        intent.putExtra("multiplayer_session_join", join)
        intent.putExtra("multiplayer_session_host", host)
    }

    fun toParams(): Map<String, String> {
        // Defaults add no key: version 2, an empty join and host false give only
        // multiplayer.profile=2.
        return buildMap {
            if (version > 0) {
                put("multiplayer.profile", version.toString())
            }

            if (join.length > 0) {
                put("multiplayer.join", join)
            }

            if (host) {
                put("multiplayer.host", "true")
            }
        }
    }
}
