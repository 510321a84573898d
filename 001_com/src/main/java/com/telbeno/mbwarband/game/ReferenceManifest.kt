package com.telbeno.mbwarband.game

import android.content.Context
import org.json.JSONObject

/**
 * The game files that recognition compares: SHA-256 hashes by path (mobile build first, PC build
 * second, lowercase hex) and the expected music and sound file names.
 */
data class ReferenceManifest(
    val hashes: Map<String, Pair<String, String>>,
    val music: ArrayList<String>,
    val sounds: ArrayList<String>,
) {
    companion object {
        /** Reads the asset `reference/game_files.json`: `{"hashes":{path:[mobile,pc]},"music":[..],"sounds":[..]}`. */
        fun load(context: Context): ReferenceManifest {
            val json = JSONObject(context.assets.open("reference/game_files.json").bufferedReader().use { it.readText() })
            val hashes = json.getJSONObject("hashes")
            fun names(key: String) = json.getJSONArray(key).let { array -> ArrayList(List(array.length()) { array.getString(it) }) }
            return ReferenceManifest(
                hashes.keys().asSequence().associateWith { hashes.getJSONArray(it).let { pair -> pair.getString(0) to pair.getString(1) } },
                names("music"), names("sounds"),
            )
        }
    }
}
