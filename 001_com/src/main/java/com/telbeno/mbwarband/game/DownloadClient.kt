package com.telbeno.mbwarband.game

import org.json.JSONObject

/**
 * Every field except kind may be null.
 */
class DownloadClient(
    val kind: LibraryKind,
    val name: String?,
    val version: String?,
    val path: String?,
    val label: String?,
    val metadata: JSONObject?,
)
