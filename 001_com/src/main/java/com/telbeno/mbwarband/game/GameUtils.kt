/*
 * Gathers small helpers for the game: text and colour math, file and asset syncing, library JSON
 * reads, HTTP downloads, key=value config parsing and native crash reports. The manifest and
 * installed-index readers share LibraryManager.stateLock, and the manifest is parsed only when its
 * timestamp or length changes. copyAssetTree records every leaf it writes or keeps in a set, and
 * extractResourcePacks then deletes whatever is outside that set. formatTombstone reads a
 * ProtoMessage by field number and builds its text with formatMapping, toHexAddress, toHex16 and
 * readLongBE.
 */
package com.telbeno.mbwarband.game

import android.app.ApplicationExitInfo
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.system.OsConstants
import android.util.AtomicFile
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Only A–Z are shifted, so the result does not depend on locale and other letters pass through:
 * "ÄB" becomes "Äb".
 */
internal fun String.toAsciiLowerCase(): String {
    return buildString(length) {
        for (character in this@toAsciiLowerCase) {
            append(if (character in 'A'..'Z') character + ('a'.code - 'A'.code) else character)
        }
    }
}

/**
 * Only regular files add their length, at every nesting depth, and a path that is not there sums
 * to 0.
 */
internal fun File.computeDirectorySize(): Long {
    var total = 0L
    walkTopDown().forEach { file ->
        if (file.isFile) total += file.length()
    }
    return total
}

/**
 * Readers see either the old text or the whole new text: failWrite drops the partial data and the
 * error is rethrown to the caller.
 */
internal fun File.writeTextAtomically(text: String) {
    val atomicFile = AtomicFile(this)
    val stream = atomicFile.startWrite()
    try {
        stream.write(text.toByteArray(StandardCharsets.UTF_8))
        atomicFile.finishWrite(stream)
    } catch (error: Exception) {
        atomicFile.failWrite(stream)
        throw error
    }
}

/**
 * Each ARGB byte is interpolated on its own and ORed back. For example, progress 0.5 from
 * 0xFF000000 to 0xFFFFFFFF gives 0xFF7F7F7F, since 127.5 truncates to 127.
 */
internal fun blendColors(progress: Float, fromColor: Int, targetColor: Int): Int {
    return blendChannel(fromColor, progress, targetColor, 24) or
        blendChannel(fromColor, progress, targetColor, 16) or
        blendChannel(fromColor, progress, targetColor, 8) or
        blendChannel(fromColor, progress, targetColor, 0)
}

/**
 * ushr keeps the alpha byte unsigned before masking. Progress is not clamped here, so callers keep
 * it in 0..1.
 */
internal fun blendChannel(fromColor: Int, progress: Float, targetColor: Int, shift: Int): Int {
    val from = (fromColor ushr shift) and 0xFF
    val target = (targetColor ushr shift) and 0xFF
    return ((from * (1f - progress)) + (target * progress)).toInt() shl shift
}

/**
 * The clamp to 0..255 keeps the shifted byte in its own slot; channel 0x80 at alpha 0.5 gives
 * 0x40.
 */
internal fun scaleChannel(alpha: Float, color: Int, shift: Int): Int {
    return (((color ushr shift) and 0xFF) * alpha).toInt().coerceIn(0, 255) shl shift
}

/**
 * Returns the objects in the array under key, or an empty list when the file is missing, malformed
 * or lacks the key. A failed parse caches null under the new key, so an unchanged bad file is not
 * parsed again.
 */
internal fun loadManifestEntries(context: Context, key: String): List<JSONObject> {
    val manifestFile = File(context.filesDir, "library/manifest.json")
    val state = Pair(manifestFile.lastModified(), manifestFile.length())
    val manifest = synchronized(LibraryManager.stateLock) {
        if (state != LibraryManager.cachedIndexKey) {
            LibraryManager.cachedIndexKey = state
            LibraryManager.cachedIndex = runCatching {
                JSONObject(manifestFile.readText(Charsets.UTF_8))
            }.getOrNull()
        }
        LibraryManager.cachedIndex
    } ?: return emptyList()
    val entries = manifest.optJSONArray(key) ?: return emptyList()
    // The 512 cap applies before filtering, so items that are not objects still use up slots.
    return List(entries.length().coerceAtMost(512)) { index -> entries.optJSONObject(index) }.filterNotNull()
}

/**
 * Returns the trace of one exit as a file named by its pid and timestamp, and reuses that file on
 * later calls. Gives null when the exit has no trace stream or the rename fails.
 */
internal fun getTombstoneFile(context: Context, info: ApplicationExitInfo): File? {
    val directory = File(context.cacheDir, "tombstones").apply { mkdirs() }
    val output = File(directory, "${info.pid}-${info.timestamp}.pb")
    if (!output.isFile) {
        // Copying to .part and then renaming means an interrupted copy leaves no .pb file for the
        // isFile check to accept.
        val temporary = File("${output.path}.part")
        (info.traceInputStream ?: return null).use { input ->
            FileOutputStream(temporary).use { output -> input.copyTo(output) }
        }
        if (!temporary.renameTo(output)) return null
    }
    return output
}

// Extracts the asset tree, leaving files whose content already matches the asset untouched.
internal fun copyAssetTree(assets: AssetManager, assetPath: String, outputDir: File, expected: HashSet<File>) {
    // An empty child list is treated as a file asset. Only leaf files are added to expected, never
    // folders.
    val children = assets.list(assetPath).orEmpty()
    if (children.isEmpty()) {
        expected.add(outputDir)
        if (outputDir.isFile) {
            // A single read may return fewer bytes than asked, so blocks are filled to the end of
            // the stream. This lets both streams be compared in equal chunks.
            fun readBlock(stream: InputStream, buffer: ByteArray): Int {
                var count = 0
                while (count < buffer.size) {
                    val read = stream.read(buffer, count, buffer.size - count)
                    if (read < 0) break
                    count += read
                }
                return count
            }
            val unchanged = assets.open(assetPath).use { asset ->
                FileInputStream(outputDir).use { existing ->
                    val assetBuffer = ByteArray(65536)
                    val fileBuffer = ByteArray(65536)
                    var same = false
                    while (true) {
                        val assetCount = readBlock(asset, assetBuffer)
                        val fileCount = readBlock(existing, fileBuffer)
                        // Any block that differs in length or bytes ends the loop with same false.
                        // For example, a 70000-byte asset against a 65536-byte file matches the
                        // first block, then 4464 against 0 breaks. Only both streams ending
                        // together sets same.
                        if (fileCount != assetCount || (0 until assetCount).any { assetBuffer[it] != fileBuffer[it] }) break
                        if (assetCount <= 0) {
                            same = true
                            break
                        }
                    }
                    same
                }
            }
            if (unchanged) return
        }
        // Folders may not exist on first extraction. A stale or different file is overwritten in
        // place.
        outputDir.parentFile?.mkdirs()
        assets.open(assetPath).use { input -> FileOutputStream(outputDir).use { output -> input.copyTo(output) } }
        return
    }
    children.forEach { child ->
        copyAssetTree(assets, "$assetPath/$child", File(outputDir, child), expected)
    }
}

/**
 * Draws a ring inset by 1.1*scale, its colour 55% of the way toward backFill. When cross is set,
 * it also draws four filled diamonds on the radius in the AXES directions. paint and path are
 * reused and keep this call's state afterwards.
 */
internal fun drawMarker(
    canvas: Canvas,
    paint: Paint,
    path: Path,
    cx: Float,
    cy: Float,
    radius: Float,
    scale: Float,
    color: Int,
    backFill: Int,
    cross: Boolean,
) {
    paint.apply { style = Paint.Style.STROKE; strokeWidth = 0.35f * scale }
    paint.color = blendColors(0.55f, color, backFill)
    canvas.drawCircle(cx, cy, radius - 1.1f * scale, paint)
    if (!cross) return
    val arm = 1.5f * scale
    paint.style = Paint.Style.FILL
    paint.color = color
    AXES.forEach { (axisX, axisY) ->
        val markerX = cx + axisX * radius
        val markerY = cy + axisY * radius
        // Each diamond runs top, right, bottom, left with half-diagonal arm. For example, cx=10,
        // radius=20 and scale=2 put the right one across x 27..33.
        path.reset(); path.moveTo(markerX, markerY - arm); path.lineTo(markerX + arm, markerY)
        path.lineTo(markerX, markerY + arm); path.lineTo(markerX - arm, markerY); path.close()
        canvas.drawPath(path, paint)
    }
}

/**
 * The alpha is clamped and put in the top byte with zero RGB, so 0.5 gives 0x7F000000.
 */
internal fun alphaFromFloat(alpha: Float) = (alpha.coerceIn(0f, 1f) * 255f).toInt() shl 24

internal fun alphaWhite(alpha: Float) = (alpha.coerceIn(0f, 1f) * 255f).toInt() shl 24 or 0x00FFFFFF

/**
 * This scales the existing alpha instead of replacing it: 0x80FF0000 at 0.5 gets alpha 0x40 and
 * keeps its RGB.
 */
internal fun withAlpha(alpha: Float, color: Int): Int =
    ((color ushr 24) * alpha.coerceIn(0f, 1f)).toInt() shl 24 or (color and 0x00FFFFFF)

/**
 * The whole body is read into memory. Any non-2xx status throws IOException. require throws once
 * the running total passes maxBytes, so reading stops within one 64 KiB buffer of the limit.
 * disconnect runs on every path.
 */
internal fun downloadBytes(url: String, maxBytes: Long): ByteArray {
    val connection = openConnection(url, 10_000)
    try {
        val status = connection.responseCode
        if (status !in 200..299) throw IOException("HTTP $status")
        return connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                total += read
                require(total <= maxBytes) { "the file is too large" }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    } finally { connection.disconnect() }
}

internal fun openConnection(address: String, timeoutMs: Int): HttpURLConnection {
    val url = URL(address)
    return url.openConnection(timeoutMs, allowInsecureTls = false)
}

fun openGameConfig(context: Context): GameConfigFile =
    GameConfigFile(File(context.filesDir, "rgl_config.txt"))

/**
 * A missing or unreadable file gives a new empty JSONObject, never null.
 */
internal fun loadInstalledIndex(context: Context): JSONObject = synchronized(LibraryManager.stateLock) {
    runCatching {
        JSONObject(File(context.filesDir, "library/installed.json").readText(Charsets.UTF_8))
    }.getOrDefault(JSONObject())
}

internal fun skipMarkerFile(cache: File): File = File("${cache.path}.skip")

internal fun normalizeHttpUrl(value: String): String? = value.trim()
    .takeIf { it.length <= 2000 && (it.startsWith("https://") || it.startsWith("http://")) }

internal fun parseKeyValuePairs(input: String): List<GameConfigEntry> =
    buildMap<String, String> {
        // replaceMatches is used only to visit each line, and its result is discarded. Lines
        // without '=' are skipped. Text is split at the first '=', and key and value are trimmed,
        // so "texture_detail = 100" gives "texture_detail". A repeated key keeps its first
        // position and takes the last value.
        input.replaceMatches { line ->
            line.indexOf('=').takeIf { it >= 0 }?.let { separator ->
                put(line.substring(0, separator).trim(), line.substring(separator + 1).trim())
            }
            line
        }
    }.map { (key, value) -> GameConfigEntry(key, value) }

/**
 * -1 prints as ffffffffffffffff, because negative values show their two's-complement bits.
 */
internal fun Long.toHex16(): String = String.format("%016x", this)

// Applies the transform to the text between line breaks and keeps the line breaks themselves.
internal fun String.replaceMatches(transform: (String) -> String): String {
    val output = StringBuilder(length)
    var start = 0
    // For "a\r\nb" the transform sees "a" and then "b", with CRLF copied between them. A trailing
    // break makes the final call get an empty string.
    for (match in LINE_BREAK_PATTERN.findAll(this)) {
        output.append(transform(substring(start, match.range.first))).append(match.value)
        start = match.range.last + 1
    }
    return output.append(transform(substring(start))).toString()
}

@Synchronized
internal fun extractResourcePacks(context: Context, packs: List<String>): List<String> {
    if (packs.isEmpty()) return emptyList()
    val resourcesDir = File(context.filesDir, "resources")
    val stampFile = File(resourcesDir, ".apk-update-time")
    val updateTime = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
    if (!stampFile.isFile || stampFile.readText(Charsets.UTF_8) != updateTime) {
        val expected = hashSetOf(stampFile)
        copyAssetTree(context.assets, "resources", resourcesDir, expected)
        // Bottom-up order removes files before their folders. Folder deletes succeed only once a
        // folder is empty, which can include resourcesDir itself, hence the mkdirs that follows.
        resourcesDir.walkBottomUp().filter { it !in expected }.forEach { it.delete() }
        resourcesDir.mkdirs()
        // The stamp is written last, so an interrupted extraction runs again on the next call.
        stampFile.writeText(updateTime)
    }
    return packs.map { File(resourcesDir, it) }.filter { it.isDirectory }.map { it.absolutePath }
}

/**
 * Builds the report from tombstone fields by number. The thread is the entry of field 16 whose
 * field 1 equals tombstone field 6.
 */
internal fun formatTombstone(tombstone: ProtoMessage): String {
    val signal = ProtoMessage(tombstone.getBytes(10))
    val signalNumber = signal.getLong(1)
    // A SIGPIPE exit yields only a separator, not a report.
    if (signalNumber == OsConstants.SIGPIPE.toLong()) return "\n***\n"
    val thread = tombstone.getMessages(16).firstOrNull { it.getLong(1) == tombstone.getLong(6) }
        ?.let { ProtoMessage(it.getBytes(2)) }
    // A nonzero signal field 8 enables both the fault= text and the mapping section.
    val hasFault = signal.getLong(8) != 0L
    val faultAddress = signal.getLong(9)
    return buildString {
        append("\nNative crash (tombstone):\n")
        append(tombstone.getString(2)).append('\n')
        append(signal.getString(2)).append(' ').append(signal.getString(4))
        if (hasFault) append(" fault=").append(faultAddress.toHexAddress())
        append(" uptime=").append(tombstone.getLong(20)).append("s\n")
        tombstone.getString(14).takeIf { it.isNotEmpty() }?.let {
            append("abort: ").append(it).append('\n')
        }
        tombstone.getMessages(15).forEach { append("cause: ").append(it.getString(1)).append('\n') }
        thread?.let {
            append("thread ").append(it.getString(2)).append(" (").append(it.getLong(1)).append(")\n")
            // Four words per line as %08x; values wider than 32 bits print in full.
            it.getMessages(3).chunked(4).forEach { words ->
                append(' ').append(words.joinToString(" ") { word -> "%08x".format(word.getLong(2)) }).append('\n')
            }
            it.getMessages(4).forEachIndexed { index, frame ->
                append("  #").append(index.toString().padStart(2, '0'))
                append(" pc ").append(frame.getLong(1).toHexAddress()).append(' ').append(frame.getString(6))
                frame.getString(4).takeIf { map -> map.isNotEmpty() }?.let { map ->
                    append(" (").append(map).append('+').append(frame.getLong(5)).append(')')
                }
                append('\n')
            }
        }
        if (hasFault) {
            val address = faultAddress
            val maps = tombstone.getMessages(17)
            // toULong makes high addresses sort above low ones rather than as negatives. Without
            // an exact [start, end) hit, after is the first mapping starting above the address.
            // For example, with 0x1000-0x2000 and 0x3000-0x4000, the address 0x2500 prints both
            // around "in no mapping".
            val exact = maps.indexOfFirst {
                address.toULong() >= it.getLong(1).toULong() &&
                    address.toULong() < it.getLong(2).toULong()
            }
            val after = if (exact >= 0) exact + 1 else maps.indexOfFirst {
                !(address.toULong() >= it.getLong(1).toULong())
            }.let { if (it < 0) maps.size else it }
            append("mappings at the fault:\n")
            maps.getOrNull(if (exact >= 0) exact - 1 else after - 1)?.let { append("  ").appendLine(formatMapping(it)) }
            if (exact >= 0) {
                append("> ").append(formatMapping(maps[exact])).append(" +")
                    .append((address - maps[exact].getLong(1)).toHexAddress()).append('\n')
            } else append("> ").append(address.toHexAddress()).append(" in no mapping\n")
            maps.getOrNull(after)?.let { append("  ").appendLine(formatMapping(it)) }
        }
        // Counts the entries stored under field 19, or 0 when there are none.
        append("open files: ").append(tombstone.fields[19]?.size ?: 0).append('\n')
        thread?.let { selected ->
            selected.getMessages(5).forEach { memory ->
                append("memory near ").append(memory.getString(1))
                memory.getString(2).takeIf { it.isNotEmpty() }?.let { append(" (").append(it).append(')') }
                append(":\n")
                val bytes = memory.getBytes(4)
                var offset = 0
                // Each line starts with its address and holds up to two big-endian 8-byte words.
                // For example, 20 bytes print one line of two words, and the last 4 bytes are
                // dropped.
                while (offset + Long.SIZE_BYTES <= bytes.size) {
                    append("  ").append((memory.getLong(3) + offset).toHex16())
                    repeat(2) {
                        if (offset + Long.SIZE_BYTES <= bytes.size) {
                            append(' ').append(bytes.readLongBE(offset, Long.SIZE_BYTES).toHex16())
                            offset += Long.SIZE_BYTES
                        }
                    }
                    append('\n')
                }
            }
        }
    }
}

/** Line breaks as they occur in text files: CRLF, LF or a lone CR. */
internal val LINE_BREAK_PATTERN = Regex("\r\n|\n|\r")

/** The four directions of the marker arms: up, right, down, left. */
internal val AXES = listOf(0f to -1f, 1f to 0f, 0f to 1f, -1f to 0f)

/** Reads [size] bytes from [offset] as one big-endian number. */
internal fun ByteArray.readLongBE(offset: Int, size: Int): Long {
    var value = 0L
    for (index in offset until offset + size) value = (value shl 8) or (this[index].toLong() and 0xFF)
    return value
}

/**
 * The hex is unsigned and unpadded: 255 gives 0xff and -1 gives sixteen f digits.
 */
internal fun Long.toHexAddress(): String = "0x${java.lang.Long.toHexString(this)}"

/**
 * Each permission letter is shown when its field, 4, 5 or 6, is nonzero, and '-' otherwise.
 */
internal fun formatMapping(mapping: ProtoMessage): String = buildString {
    append(mapping.getLong(1).toHex16()).append('-').append(mapping.getLong(2).toHex16()).append(' ')
    append(if (mapping.getLong(4) != 0L) 'r' else '-')
    append(if (mapping.getLong(5) != 0L) 'w' else '-')
    append(if (mapping.getLong(6) != 0L) 'x' else '-')
    append(' ').append(mapping.getLong(3).toHexAddress()).append(' ').append(mapping.getString(7))
}
