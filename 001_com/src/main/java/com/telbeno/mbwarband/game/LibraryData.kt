package com.telbeno.mbwarband.game

import org.json.JSONObject

/**
 * The parsed library index; entries are the game modules it describes.
 */
class LibraryData(
    val announcement: String?,
    val pageAnnouncements: JSONObject?,
    val launcher: JSONObject?,
    val builtIns: List<JSONObject>,
    val modules: List<ModuleDescriptor>,
    val entries: List<JSONObject>,
    val servers: List<JSONObject>,
    val officialSite: String?,
    val supporters: String?,
)
