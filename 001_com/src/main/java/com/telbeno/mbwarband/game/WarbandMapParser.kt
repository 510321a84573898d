/*
 * Finds the player's map position inside a savegame's bytes and pairs it with the closest town
 * listed in a parties.txt next to the save. locateNearestTown drives the work. It repeatedly calls
 * findMainPartyMarker and parsePosition until one occurrence yields a sane float pair. It then
 * reads the town records through findChildFile and readParties and ranks them with distance. All
 * file access goes through GameStorage, and readBytesIfSmall and computeCrc32 are size-guarded and
 * streaming helpers for callers.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.zip.CRC32
import kotlin.math.abs
import kotlin.math.sqrt

// Read-only parsing of a Warband savegame: locates the player's last-saved world
// position (the float pair inside the "p_main_party" record) and approximates the
// nearest town by the straight-line distance to the town parties in parties.txt.
internal object WarbandMapParser {

    val mainPartyBytes = "p_main_party".toByteArray(Charsets.US_ASCII)
    val windows1252: Charset = Charset.forName("windows-1252")
    val townPrefixes = listOf("p_town_", "p_castle_", "p_village_")
    /**
     * Matches scene IDs that start with scn_town_, scn_castle_ or scn_village_ followed by digits,
     * then either an underscore or the end of the string. For example, "scn_town_3_center" yields
     * groups "town" and "3", while "scn_town_3x" does not match.
     */
    val scenePattern = Regex("^scn_(town|castle|village)_([0-9]+)(?:_|\$)")

    // CRC32 of a file's bytes, computed by streaming through an 8 KiB buffer so the
    // whole file is never held in memory just to checksum it.
    fun computeCrc32(file: File): Long {
        val crc = CRC32()
        val buf = ByteArray(8192)
        GameStorage.openInput(file).buffered().use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                crc.update(buf, 0, n)
            }
        }
        // The checksum is an unsigned 32-bit value widened to Long. An empty file gives 0.
        return crc.value
    }

    /**
     * The subtraction and square root run in double before narrowing back to float. For example,
     * (3,4) against (0,0) gives 5.
     */
    fun distance(px: Float, py: Float, tx: Float, ty: Float): Float {
        val dx = (px - tx).toDouble()
        val dy = (py - ty).toDouble()
        return sqrt(dx * dx + dy * dy).toFloat()
    }

    /** Returns the index of the next occurrence of "p_main_party" at or after [from], or -1. */
    private fun findMainPartyMarker(bytes: ByteArray, from: Int): Int {
        val needle = mainPartyBytes
        var i = from
        // This is a plain byte-by-byte scan. A start index past the last possible match position,
        // or an array shorter than the marker, returns -1 at once.
        while (i <= bytes.size - needle.size) {
            var match = true
            for (j in needle.indices) {
                if (bytes[i + j] != needle[j]) { match = false; break }
            }
            if (match) return i
            i++
        }
        return -1
    }

    /** Reads the length-prefixed string right after the marker, then the float pair 56 bytes past its end. */
    private fun parsePosition(bytes: ByteArray, markerIdx: Int): Pair<Float, Float>? {
        return runCatching {
            val lenPrefixPos = markerIdx + mainPartyBytes.size
            require(lenPrefixPos + 4 <= bytes.size && lenPrefixPos >= 0)
            val strLen = ByteBuffer.wrap(bytes, lenPrefixPos, 4).order(ByteOrder.LITTLE_ENDIAN).int
            require(strLen in 0..1_048_576)
            // The sum is computed in Long so that a large strLen cannot wrap Int. Example: a
            // marker at 100 gives lenPrefixPos 112, and strLen 12 gives pos 112+4+12+56 = 184,
            // with x at 184 and y at 188.
            val pos = lenPrefixPos + 4L + strLen + 56
            require(pos >= 0 && pos + 12 <= bytes.size)
            val posI = pos.toInt()
            val x = bytes.readFloat(posI)
            val y = bytes.readFloat(posI + 4)
            // A failed require throws inside runCatching, so any out-of-range or garbage read
            // becomes null rather than an exception.
            require(x.isFinite() && y.isFinite())
            require(abs(x) <= 100_000f && abs(y) <= 100_000f) // loose sanity bound
            x to y
        }.getOrNull()
    }

    fun locateNearestTown(savFile: File?, savBytes: ByteArray?): WarbandMapLocation? {
        if (savBytes == null) return null

        // "p_main_party" may occur more than once; occurrences whose position bytes
        // don't read sanely are skipped in favour of the next one.
        var idx = 0
        var pos: Pair<Float, Float>? = null
        while (true) {
            idx = findMainPartyMarker(savBytes, idx)
            if (idx < 0) break
            val candidate = parsePosition(savBytes, idx)
            if (candidate != null) { pos = candidate; break }
            // The next search starts past this marker so the same occurrence is not found again.
            idx += mainPartyBytes.size
        }
        val (playerX, playerY) = pos ?: return null

        // savFile is treated as a folder here: parties.txt is looked up among its children,
        // matching the name case-insensitively. A missing file yields an empty list, so only the
        // town fields end up null.
        val partiesFile = findChildFile(savFile, "parties.txt")
        val parties = partiesFile?.let { readParties(it) }.orEmpty()
        val nearest = parties
            .filter { it.partyId.startsWith("p_town_", ignoreCase = true) && it.x != null && it.y != null }
            .minByOrNull { distance(playerX, playerY, it.x!!, it.y!!) }
        return WarbandMapLocation(
            playerX = playerX,
            playerY = playerY,
            nearestTownId = nearest?.partyId,
            nearestTownName = nearest?.partyName,
            nearestTownDistance = nearest?.let { distance(playerX, playerY, it.x!!, it.y!!) }
        )
    }

    /**
     * Parses parties.txt, a whitespace-separated token stream where every party
     * record begins with its p_-prefixed ID token: x, y = tokens [i+11] and [i+12]
     * where tokens[i] starts with "p_", and name = token [i+1] if non-blank else
     * derived from the ID.
     */
    fun readParties(file: File): List<WarbandParty> {
        // Check the length before reading any bytes.
        val len = GameStorage.lengthOf(file)
        // Empty files and files larger than 32 MiB are skipped without being read.
        if (len < 1L || len >= 0x02000001L) return emptyList()
        val text = try {
            GameStorage.readLines(file, windows1252)
        } catch (t: Throwable) { return emptyList() }
        val out = mutableListOf<WarbandParty>()
        for (line in text) {
            val tokens = line.trim().split(whitespacePattern).filter { it.isNotEmpty() }
            // The record may start after leading tokens, so the ID is the first token beginning
            // with p_ in any case. Coordinates are counted from that token, not from the line
            // start.
            val i = tokens.indexOfFirst { it.lowercase().startsWith("p_") }
            if (i < 0) continue
            val x = tokens.getOrNull(i + 11)?.toFloatOrNull()?.takeIf { it.isFinite() }
            val y = tokens.getOrNull(i + 12)?.toFloatOrNull()?.takeIf { it.isFinite() }
            val id = tokens[i]
            val rawName = tokens.getOrNull(i + 1)
            // For example, a name token "Town_1" becomes "Town 1". With no name token, "p_town_1"
            // falls back to "town 1".
            val name = rawName?.replace('_', ' ')?.takeIf { it.isNotBlank() }
                ?: id.removePrefix("p_").replace('_', ' ')
            // The index is the position in the returned list, not the line number, because lines
            // without a p_ token are skipped.
            out += WarbandParty(index = out.size, partyId = id, partyName = name, x = x, y = y)
        }
        return out
    }

    fun findChildFile(folder: File?, name: String): File? =
        folder?.let { GameStorage.listChildren(it) }
            ?.firstOrNull { GameStorage.isFileAt(it) && it.name.equals(name, ignoreCase = true) }

    fun ByteArray.readFloat(at: Int): Float {
        // Reads little-endian. A failed require throws IllegalArgumentException.
        require(at >= 0 && at + 4 <= size)
        return ByteBuffer.wrap(this, at, 4).order(ByteOrder.LITTLE_ENDIAN).float
    }

    fun File.readBytesIfSmall(): ByteArray? {
        if (!GameStorage.isFileAt(this)) return null
        // Files of zero bytes or over 256 MiB are refused, and a failed read gives null.
        if (GameStorage.lengthOf(this) !in 1L..268_435_456L) return null
        return runCatching { GameStorage.readBytes(this) }.getOrNull()
    }

    val whitespacePattern = "\\s+".toRegex()
}
