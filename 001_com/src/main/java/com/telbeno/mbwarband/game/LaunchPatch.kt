package com.telbeno.mbwarband.game

/** Launch options switched on and off from the page; [key] is the page's name, [pref] the stored one. */
enum class LaunchPatch(val key: String, val pref: String) {
    EXTERNAL_SAVEDATA("externalSavedata", "patch.external_savedata"),
    PERMANENT_TEXTURE_CACHE("permanentTextureCache", "patch.permanent_texture_cache"),
    BIGGER_TEXTURES("biggerTextures", "patch.bigger_textures"),
    UNCOMPRESSED_FONTS("uncompressedFonts", "patch.uncompressed_fonts"),
}
