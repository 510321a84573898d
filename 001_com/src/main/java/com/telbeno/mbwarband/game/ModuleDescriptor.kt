package com.telbeno.mbwarband.game

import org.json.JSONObject

/**
 * One item of the library: path is its download URL, sha256 the checksum the library lists (null
 * when it gives none).
 */
class ModuleDescriptor(
    val kind: LibraryKind,
    val name: String,
    val version: String,
    val path: String,
    val sha256: String?,
    val metadata: JSONObject,
)
