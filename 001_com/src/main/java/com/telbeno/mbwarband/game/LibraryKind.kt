package com.telbeno.mbwarband.game

/**
 * The kinds of library items: id is the page's kind and the installed.json section, key the
 * library.json field that lists them.
 */
enum class LibraryKind(val id: String, val key: String, val maxDownloadSize: Long, val maxUnpackedSize: Long) {
    LOCALIZATION("localization", "localizations", 64L shl 20, 256L shl 20),
    MOD("mod", "mods", 64L shl 20, 256L shl 20),
    RESOURCE("resource", "resourcePacks", 512L shl 20, 1L shl 30),
    MOBILE_PATCH("mobilePatch", "mobilePatch", 512L shl 20, 512L shl 20),
}
