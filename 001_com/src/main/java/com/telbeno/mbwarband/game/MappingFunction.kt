/*
 * One callable class bundles many unrelated conversions, and kind picks the branch. Each branch
 * casts its argument to the type it expects, so a mismatched argument throws ClassCastException.
 * Several kinds share identical bodies.
 */
package com.telbeno.mbwarband.game

import app.bridge.JarScanner
import app.bridge.ModManifestParser
import app.bridge.ModModuleRecord as ModRecord
import java.net.URLEncoder
import java.util.Locale
import java.util.zip.ZipEntry
import org.json.JSONObject

/** Single-argument functions used by several call sites, selected by [kind]. */
class MappingFunction(val kind: Int) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? = when (kind) {
        // Masking with 0xff undoes sign extension, so byte -1 becomes 255 and prints as "ff",
        // always two hex digits.
        0 -> "%02x".format((o as Byte).toInt() and 0xff)
        1, 2, 3, 4 -> (o as MatchResult).value
        5 -> (o as Character.UnicodeScript).name.lowercase(Locale.ROOT)
        6, 7, 8, 9 -> "{" + (o as String) + "}"
        10, 11, 12, 13 -> (o as MatchResult).value
        14 -> (o as String).endsWith(".dds", ignoreCase = true)
        // the first whitespace-separated token of a line
        15 -> ModuleDataLoader.whitespacePattern.split((o as String).trim()).first()
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        16 -> (o as String).lowercase(Locale.ROOT).startsWith("scn_")
        // URLEncoder writes spaces as "+", which is swapped for "%20", so "a b" becomes "a%20b".
        17 -> URLEncoder.encode(o as String, "UTF-8").replace("+", "%20")
        18 -> !(o as MatchResult).groups.isEmpty()
        19 -> JarScanner.dexFileNamePattern.matches((o as ZipEntry).name)
        20 -> ModManifestParser.parseExport(o as String)
        21 -> ModManifestParser.parseImport(o as JSONObject)
        22 -> ModManifestParser.parseGameBuild(o as String)
        23 -> ModManifestParser.parseImportSymbol(o as String)
        24 -> (o as ModRecord).manifest.name
        25 -> (o as Int) + 1
        26 -> "%02x".format((o as Byte).toInt() and 0xff)
        27 -> (o as ZipEntry).isDirectory
        28 -> Unit
        else -> "%02x".format((o as Byte).toInt() and 0xff)
    }
}
