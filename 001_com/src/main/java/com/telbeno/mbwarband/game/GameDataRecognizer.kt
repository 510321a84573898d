/*
 * Classifies a game data directory into a kind string. It hashes each manifest file with SHA-256
 * and matches the digest against a pair of reference digests. It also counts absent music and
 * sound files, checks two HD texture folders and reads DDS headers in main/Textures. Lookups go
 * through findFile, which tolerates case differences, and all file access goes through
 * GameStorage. scheduleRecognition starts the background run under lock.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import java.io.DataInputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.concurrent.thread

object GameDataRecognizer {
    var recognized = false
    var started = false
    var lastResult: GameDataReport? = null
    var libraryReport: GameLibraryReport? = null
    val lock = Any()
    /**
     * These are compared against lowercased file names, so entries must be lowercase; matching
     * textures are left out of the unpacked count.
     */
    val ignoredTextures: Set<String> = setOf("cursor.dds", "mouse_icon.dds")

    // Resolves a '/'-separated path, falling back to a case-insensitive name match per segment.
    fun findFile(root: File?, path: String): File? {
        // Once any segment is not found, file becomes null and later segments are skipped, so the
        // whole lookup returns null; a null root likewise gives null.
        var file = root
        for (part in path.split('/')) {
            var found: File? = null
            if (file != null) {
                val direct = File(file, part).takeIf { GameStorage.existsAt(it) }
                if (direct == null) {
                    val files = GameStorage.listChildren(file)
                    if (files != null) {
                        for (candidate in files) {
                            if (candidate.name.equals(part, ignoreCase = true)) {
                                found = candidate
                                break
                            }
                        }
                    }
                } else {
                    found = direct
                }
            }
            file = found
        }
        return file
    }

    fun readIntLE(bytes: ByteArray, offset: Int): Int {
        // Each byte is masked with 0xff so a negative signed byte does not spread ones into higher
        // bits; bytes 0x18, 0, 0, 0 give 24. At least four bytes must exist from offset.
        val low = (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16)
        return ((bytes[offset + 3].toInt() and 0xff) shl 24) or low
    }

    fun countMissing(dir: File?, expected: ArrayList<String>): Int {
        // A null or unlistable directory yields no names, so every expected entry counts as
        // missing.
        val names = (if (dir != null) GameStorage.listNames(dir) else null) ?: emptyArray()
        val present = HashSet<String>()
        for (name in names) {
            present.add(name.lowercase(Locale.ROOT))
        }
        // Both sides are lowercased, so differing case alone never counts a file as missing.
        return expected.count { !present.contains(it.lowercase(Locale.ROOT)) }
    }

    fun recognize(root: File?, manifest: ReferenceManifest): GameDataReport {
        if (root != null && GameStorage.isDirectoryAt(root)) {
            var mobileMatches = 0
            var pcMatches = 0
            var otherHashes = 0
            var missingFiles = 0
            for ((key, value) in manifest.hashes) {
                val file = findFile(root, key)
                var hash: String? = null
                if (file != null) {
                    // Any failure while opening or reading leaves hash null, so unreadable files
                    // are counted with the missing ones.
                    hash = runCatching {
                        val digest = MessageDigest.getInstance("SHA-256")
                        GameStorage.openInput(file).use { stream ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val read = stream.read(buffer)
                                if (read < 0) break
                                digest.update(buffer, 0, read)
                            }
                        }
                        digest.digest().joinToString("") { "%02x".format(it) }
                    }.getOrNull()
                }
                when {
                    // The first digest of the pair counts as mobile and the second as PC; a file
                    // matching neither counts in otherHashes.
                    hash == null -> missingFiles++
                    hash == value.first -> mobileMatches++
                    hash == value.second -> pcMatches++
                    else -> otherHashes++
                }
            }
            val mainDir = findFile(root, "main")
            val missingMusic = countMissing(if (mainDir != null) findFile(mainDir, "music") else null, manifest.music)
            val missingSounds = countMissing(if (mainDir != null) findFile(mainDir, "Sounds") else null, manifest.sounds)
            val hdDirs = listOfNotNull(findFile(root, "main/TexturesHD"), findFile(root, "patch/Modules/Native/TexturesHD"))
            val hasHdTextures = hdDirs.any { !GameStorage.listNames(it).isNullOrEmpty() }
            val texturesDir = if (mainDir != null) findFile(mainDir, "Textures") else null
            var unpackedTextures = 0
            if (texturesDir != null) {
                for (texture in GameStorage.listChildren(texturesDir) ?: emptyArray()) {
                    val name = texture.name.lowercase(Locale.ROOT)
                    if (name.endsWith(".dds") && !name.startsWith("sky") && !ignoredTextures.contains(name)) {
                        // DDS header: RGB pixel format without FourCC, 24 or 32 bits per pixel
                        val uncompressed = runCatching {
                            DataInputStream(GameStorage.openInput(texture)).use { stream ->
                                val header = ByteArray(128)
                                // readFully throws on files shorter than 128 bytes, and the
                                // surrounding runCatching turns that into false.
                                stream.readFully(header)
                                if (String(header, 0, 4, Charsets.US_ASCII) != "DDS ") {
                                    false
                                } else {
                                    // Offsets 80 and 88 are the pixel format flags and bit count
                                    // fields of the standard DDS header; flag 4 marks a FourCC
                                    // code and 0x40 marks RGB data.
                                    val flags = readIntLE(header, 80)
                                    val bitCount = readIntLE(header, 88)
                                    (flags and 4) == 0 && (flags and 0x40) != 0 && (bitCount == 24 || bitCount == 32)
                                }
                            }
                        }.getOrDefault(false)
                        if (uncompressed) {
                            unpackedTextures++
                        }
                    }
                }
            }
            // Tests run in order, so any unpacked texture decides first; 5 mobile matches, no
            // other digests, no HD textures and 2 missing music files give androidOnly, while a
            // patched root with a PC match gives pcMobile.
            val kind = if (unpackedTextures > 0) "unpacked"
            else if (pcMatches > 0 && PcDataPatcher.isPatched(root)) "pcMobile"
            else if (pcMatches > 0 && mobileMatches == 0) "pc"
            else if (mobileMatches > 0 && pcMatches == 0 && otherHashes == 0) {
                if (hasHdTextures) "full"
                else if (missingFiles == 0 && missingMusic == 0 && missingSounds == 0) "native"
                else "androidOnly"
            }
            else if (mobileMatches == 0 && pcMatches == 0) "unknown"
            else "mixed"
            return GameDataReport(kind, mobileMatches, pcMatches, otherHashes, missingFiles, missingMusic, missingSounds, hasHdTextures, unpackedTextures)
        }
        return GameDataReport("none", 0, 0, 0, 0, 0, 0, false, 0)
    }

    fun scheduleRecognition(context: Context, root: File?, wait: Boolean) {
        synchronized(lock) {
            // A call with wait true ignores started, but nothing runs again while recognized is
            // true.
            if (!recognized && (!started || wait)) {
                recognized = true
                started = true
                // Passing the application context keeps the background thread from holding an
                // Activity alive.
                val app = context.applicationContext
                thread(name = "game-recognition", block = BackgroundTask(app, root, 2))
            }
        }
    }
}
