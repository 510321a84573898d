/*
 * Shared helpers for a game launcher's mods and AI features. They validate mod control
 * declarations and a review registry read from JSON, and keep small 32-byte session files in the
 * no-backup folder, written through a temporary file and a rename. They import a user's audio as a
 * fixed mono WAV voice clip and download GGUF model files with resume and hand-followed redirects.
 * They also find the manifest.json of mod packages kept as folders or zips, and map locale tags
 * and settings to launcher values. The files under the AI folder all hang off
 * resolveAiDir, so model and voice paths follow wherever that folder lands.
 */
package app.collect

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build
import android.system.Os
import android.util.Log
import android.widget.Toast
import app.ai.ModelRef
import app.bridge.FoundModVersion
import app.bridge.InstalledMod
import app.bridge.ModControlAction
import app.bridge.ModControls
import app.bridge.ModManager
import app.bridge.ModManifestParser
import app.bridge.ModTouchButton
import app.bridge.ReviewKey
import app.bridge.ReviewStatus
import app.bridge.ModuleMods
import app.bridge.SortComparator
import com.telbeno.mbwarband.game.GameStorage
import com.telbeno.mbwarband.game.ModuleDataLoader
import com.telbeno.mbwarband.game.TouchLayoutLoader
import com.telbeno.mbwarband.game.session
import com.telbeno.mbwarband.game.session.SessionNative
import com.telbeno.mbwarband.m1p.R
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Volatile so that a write from one thread is seen by reads on other threads without further
 * locking.
 */
@Volatile
internal var ready = false

@Suppress("LongParameterList")
internal fun Activity.launchGameActivitySafely(
    target: Class<*>,
    buildIntent: Intent.() -> Unit,
): Boolean = try {
    // FLAG_ACTIVITY_NEW_TASK is added before buildIntent runs, so the caller's block can add more
    // flags, extras or data on top of it.
    startActivity(
        Intent(this, target)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .apply(buildIntent),
    )
    true
} catch (error: RuntimeException) {
    Log.e("Launcher", "Could not open ${target.name}", error)
    Toast.makeText(this, R.string.launch_failed, Toast.LENGTH_LONG).show()
    false
}


/**
 * Returns null for an absent or JSON null field. Any other value is turned into text first, so
 * both 1.5 and "1.5" give BigDecimal 1.5, while "abc" throws with the owner and field named.
 */
internal fun JSONObject.optDecimal(owner: String, field: String): BigDecimal? {
    if (!has(field) || isNull(field)) return null
    return "${get(field)}".toBigDecimalOrNull()
        ?: throw IllegalArgumentException("setting '$owner' has an invalid '$field'")
}

/**
 * Accepts only a non-blank string of at most max characters with no NUL character. A present but
 * bad value throws rather than returning null, so callers can tell "unset" from "wrong".
 */
internal fun JSONObject.optLocalizedString(owner: String, field: String, max: Int): String? {
    if (!has(field) || isNull(field)) return null
    val value = getString(field)
    if (value.isBlank() || value.length > max || value.contains('\u0000')) {
        throw IllegalArgumentException("setting '$owner' has invalid localized '$field'")
    }
    return value
}

/**
 * Same checks as optLocalizedString; only the wording of the error differs.
 */
internal fun JSONObject.optBoundedString(owner: String, field: String, max: Int): String? {
    if (!has(field) || isNull(field)) return null
    val value = getString(field)
    if (value.isBlank() || value.length > max || value.contains('\u0000')) {
        throw IllegalArgumentException("setting '$owner' has an invalid '$field'")
    }
    return value
}

/**
 * Returns empty controls for a null source. Any invalid entry throws IllegalArgumentException, so
 * a declaration is accepted whole or not at all.
 */
internal fun parseControls(idPrefix: String?, source: JSONObject?): ModControls {
    if (source == null) return ModControls()
    val actions = source.optJSONArray("actions").jsonArrayToObjects().map { item ->
        val name = item.requireString("name")
        // With a null idPrefix the let yields null, which is not false, so any IdPattern name
        // passes. With prefix "m_", a name like "x_jump" is rejected.
        require(name.matches(ModControls.idPattern) && idPrefix?.let { name.startsWith(it) } != false) {
            "invalid control action name '$name'"
        }
        // A missing or empty "when" becomes "-", which must still match ValuePattern.
        val trigger = item.optString("when", "-").ifEmpty { "-" }
        require(trigger.matches(ModControls.valuePattern)) {
            "invalid condition for control action '$name'"
        }
        val targets = item.optString("do").trim().takeIf { it.isNotEmpty() }
        require(targets?.matches(ModControls.textPattern) != false) {
            "invalid targets for control action '$name'"
        }
        ModControlAction(
            name = name,
            label = item.optString("label").trim().take(64).ifEmpty { name },
            condition = trigger,
            targets = targets,
        )
    }
    // At most 16 actions. Comparing the set size with the list size rejects any repeated name, for
    // example two actions both called "m_jump".
    require(actions.size <= 16 && actions.map { it.name }.toSet().size == actions.size) {
        "a mod declares too many or repeated control actions"
    }
    // Buttons are checked after actions so that a button's action can be matched against the names
    // just declared.
    val buttons = source.optJSONArray("touchButtons").jsonArrayToObjects().map { item ->
        val id = item.requireString("id")
        val action = item.requireString("action")
        val scene = item.requireString("scene")
        require(id.matches(ModControls.shortIdPattern) && scene in TouchLayoutLoader.validScenes) {
            "invalid touch button '$id'"
        }
        // The action may be one declared above or any name that matches IdPattern, so a button can
        // point at an action the mod does not declare.
        require(action in actions.map { it.name } || action.matches(ModControls.idPattern)) {
            "invalid action for touch button '$id'"
        }
        val size = item.getInt("size")
        val x = item.getInt("x")
        val y = item.getInt("y")
        // x and y are bounded to 0..100, and the size must fall in the loader's button size range.
        require(x in 0..100 && y in 0..100 && size in TouchLayoutLoader.buttonSizeRange) {
            "invalid position or size for touch button '$id'"
        }
        val trigger = item.optString("when").takeIf(String::isNotEmpty)
        require(trigger == null || trigger in TouchLayoutLoader.controlFlags || trigger == "map_look") {
            "invalid condition for touch button '$id'"
        }
        val label = item.optString("label").takeIf(String::isNotEmpty)
        val icon = item.optString("icon").takeIf(String::isNotEmpty)
        // Exactly one of label and icon must be set: both set or both missing fails.
        require((label == null) != (icon == null)) {
            "touch button '$id' needs a label or an icon"
        }
        require(label == null || with(TouchLayoutLoader) { label.isShortLabel() }) {
            "the label of touch button '$id' is longer than 3 characters"
        }
        require(icon == null || icon.matches(ModControls.iconPathPattern)) {
            "invalid icon for touch button '$id'"
        }
        ModTouchButton(id, action, scene, x, y, size, trigger, label, icon)
    }
    // At most 8 buttons, with unique ids, checked the same way as actions.
    require(buttons.size <= 8 && buttons.map { it.id }.toSet().size == buttons.size) {
        "a mod declares too many or repeated touch buttons"
    }
    val setting = source.optString("setting").takeIf(String::isNotEmpty)
    require(setting == null || setting.matches(ModControls.idPattern)) {
        "invalid controls setting '$setting'"
    }
    return ModControls(actions, buttons, setting)
}

/**
 * A null array gives an empty list. Any element that is not an object throws from getJSONObject.
 */
private fun JSONArray?.jsonArrayToObjects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { index -> getJSONObject(index) }

/** Every key of [source] mapped to the non-blank strings of its array. */
internal fun readStringLists(source: JSONObject?): Map<String, List<String>> =
    source?.keys()?.asSequence()?.associateWith { key ->
        val values = source.optJSONArray(key)
        (0 until (values?.length() ?: 0)).mapNotNull { index ->
            values!!.optString(index).takeUnless(String::isBlank)
        }
    } ?: emptyMap()

/**
 * A single bad entry makes runCatching return an empty map for every mod, not just the broken one.
 * A missing file also gives an empty map.
 */
internal fun loadModControls(context: Context): Map<String, ModControls> {
    val file = File(File(context.filesDir, "controls"), "mod_controls.json")
    if (!file.isFile) return emptyMap()
    return runCatching {
        val root = JSONObject(file.readText())
        root.keys().asSequence().associateWith { id ->
            parseControls(null, root.getJSONObject(id))
        }
    }.getOrDefault(emptyMap())
}

/**
 * Unlike loadModControls, errors here propagate: a file over 1 MiB, a schemaVersion other than 1,
 * an unknown status name (from valueOf) or a repeated key all throw.
 */
internal fun loadReviewRegistry(file: java.io.File): Map<ReviewKey, ReviewStatus> {
    if (!file.isFile) return emptyMap()
    require(file.length() <= 1_048_576L) { "review registry is oversized" }
    val root = JSONObject(file.readText())
    require(root.getInt("schemaVersion") == 1) { "unsupported review registry schema" }
    val records = root.optJSONArray("records") ?: return emptyMap()
    return buildMap {
        for (i in 0 until records.length()) {
            val record = records.getJSONObject(i)
            // The digest is lowercased, so "AB12" and "ab12" give the same key and count as
            // duplicates.
            val key = ReviewKey(
                modId = record.getString("id"),
                version = record.getString("version"),
                sha256 = record.getString("sha256").lowercase(Locale.ROOT),
            )
            val status = ReviewStatus.valueOf(record.getString("status"))
            // put returns the earlier value for an existing key, so a non-null result means the
            // record repeats an earlier one.
            require(put(key, status) == null) { "duplicate review registry record" }
        }
    }
}

internal fun gameHalfFile(context: Context): java.io.File =
    java.io.File(context.noBackupFilesDir, "game_half.bin")

internal fun uiHalfFile(context: Context): java.io.File =
    java.io.File(context.noBackupFilesDir, "ui_half.bin")

/**
 * For example "model.gguf" becomes "model.gguf.part" in the same folder.
 */
internal fun partFileOf(file: java.io.File): java.io.File = java.io.File("${file.path}.part")

/**
 * Returns null when the file is missing, unreadable, or not exactly size bytes long, so callers
 * treat a truncated file like no file.
 */
private fun readExactBytes(file: java.io.File, size: Int): ByteArray? {
    val bytes = (if (file.isFile) {
        try {
            file.readBytes()
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    } else {
        null
    }) ?: return null
    return bytes.takeIf { it.size == size }
}

/** Writes [bytes] to a temporary file, syncs it and renames it onto [target]. */
internal fun writeFileAtomically(target: java.io.File, bytes: ByteArray): Boolean {
    // The temp file sits beside the target, so the rename stays within one directory.
    val temp = java.io.File(target.parentFile, "${target.name}.tmp")
    return try {
        FileOutputStream(temp).use { out ->
            out.write(bytes)
            out.flush()
            // Syncing before the rename means the renamed file already holds all the bytes on
            // disk.
            out.fd.sync()
        }
        // Owner read and write only (0600).
        Os.chmod(temp.absolutePath, 384)
        // On a failed rename the temp file is removed and false is returned, so no stray .tmp file
        // is left behind.
        if (temp.renameTo(target)) {
            true
        } else {
            temp.delete()
            false
        }
    } catch (e: IOException) {
        temp.delete()
        false
    } catch (e: SecurityException) {
        temp.delete()
        false
    }
}

/**
 * Gives back the existing 32-byte token, or else makes a new random one. The result is read back
 * from disk, so the caller only gets bytes that were really stored. A file of the wrong length is
 * treated as missing and overwritten.
 */
internal fun loadOrCreateInstallToken(context: Context): ByteArray? {
    val token = java.io.File(context.noBackupFilesDir, "session.install")
    val existing = readExactBytes(token, 32)
    if (existing != null) return existing
    val generated = ByteArray(32)
    SecureRandom().nextBytes(generated)
    return if (writeFileAtomically(token, generated)) {
        readExactBytes(token, 32)
    } else {
        null
    }
}

internal fun sessionRecordFile(context: Context): java.io.File =
    java.io.File(context.noBackupFilesDir, "session.record")

internal fun validityFile(context: Context): java.io.File =
    java.io.File(context.noBackupFilesDir, "session.validity")

/** Keeps the report of the page session as the session record; throws when it cannot be stored. */
internal fun storeReport(context: Context, bytes: ByteArray) {
    if (!writeFileAtomically(sessionRecordFile(context), bytes)) throw IOException("could not store the session report")
}

/**
 * Write-once: it returns null if the input is empty, if the validity file already exists, or if
 * the native call gives null or a record that is not 32 bytes. It also returns null when the write
 * fails, so a non-null result always means the file was just written.
 */
internal fun writeSessionValidity(context: Context, bytes: ByteArray): ByteArray? {
    if (bytes.isEmpty()) return null
    val target = validityFile(context)
    if (target.exists()) return null
    val record = SessionNative.onMeasure(bytes) ?: return null
    if (record.size != 32) return null
    return record.takeIf { writeFileAtomically(target, it) }
}

private fun deleteIfExists(file: java.io.File) {
    if (file.exists()) file.delete()
}

/**
 * Each file is removed only if present, so calling this when neither exists does nothing.
 */
internal fun clearHalfFiles(context: Context) {
    deleteIfExists(gameHalfFile(context))
    deleteIfExists(uiHalfFile(context))
}

/** The AI folder, on the same storage volume as the game folder when the game files are external. */
internal fun resolveAiDir(context: Context): java.io.File {
    // When GameFiles.session is null the AI folder simply sits inside the game folder.
    val gameFolder = GameStorage.resolveGameFolder(context)
    if (session == null) {
        return java.io.File(gameFolder, "AI")
    }
    val roots = context.getExternalFilesDirs(null).filterNotNull()
    // Picks the app storage root whose volume prefix starts the game path. For example
    // "/storage/SD/Android/data/…/files" gives "/storage/SD/", which matches a game folder of
    // "/storage/SD/Games/X". Without a match it falls back to the primary external folder, then to
    // internal storage.
    val root = roots.firstOrNull { directory ->
        gameFolder.path.startsWith(directory.path.substringBefore("/Android/data/") + "/")
    } ?: context.getExternalFilesDir(null) ?: context.filesDir
    return java.io.File(root, "AI")
}

internal fun modelFileFor(context: Context, model: app.ai.ModelRef): java.io.File {
    // Only the last path segment is used, so "sub/model.gguf" is stored as models/model.gguf. A
    // name with no slash is used whole.
    val name = model.file.substringAfterLast('/', model.file)
    return java.io.File(java.io.File(resolveAiDir(context), "models"), name)
}

internal fun voiceClipFile(context: Context, slot: String): java.io.File =
    java.io.File(java.io.File(resolveAiDir(context), "voices"), "$slot.wav")

/**
 * Two lowercase hex digits per byte, high nibble first. For example byte -1 (0xff) gives "ff" and
 * 0x3a gives "3a".
 */
internal fun toHex(bytes: ByteArray): String {
    val builder = StringBuilder(bytes.size * 2)
    for (byte in bytes) {
        builder.append("0123456789abcdef"[(byte.toInt() and 0xff) shr 4])
        builder.append("0123456789abcdef"[byte.toInt() and 0xf])
    }
    return builder.toString()
}

/** SHA-256 of the first signing certificate, or an empty array when there is none. */
@Suppress("DEPRECATION")
internal fun signingCertificateDigest(info: PackageInfo): ByteArray {
    // On API 28 and up, signingInfo is read: the content signers when there are several, otherwise
    // the first entry of the certificate history. Older versions use the deprecated signatures
    // array.
    val signature: Signature? = if (Build.VERSION.SDK_INT >= 28) {
        val signingInfo = info.signingInfo ?: return ByteArray(0)
        val signers = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }
        signers!!.firstOrNull()
    } else {
        info.signatures?.firstOrNull()
    }
    if (signature == null) return ByteArray(0)
    return MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
}

internal fun modKey(mod: InstalledMod): String = "${mod.manifest.id}@${mod.version}"

/** The key of an unrestricted grant, as ModBridge names it. */
internal fun InstalledMod.formatIdAtVersion(): String = modKey(this)

/**
 * Reads a user chosen audio file, turns it into a mono 24 kHz WAV of at most
 * 8 seconds and stores it as the voice for [slot].
 */
@Suppress("LongMethod")
internal fun importVoiceClip(context: Context, slot: String, uri: android.net.Uri) {
    // The slot is checked first, since it becomes part of the file name.
    require(slot in app.ai.VoiceSlots.slots) { "unknown voice slot" }
    val extractor = android.media.MediaExtractor()
    try {
        extractor.setDataSource(context, uri, null)
        // Uses the first track whose MIME type starts with "audio/". A file with none fails with
        // IOException.
        val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
            extractor.getTrackFormat(index).getString(android.media.MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw java.io.IOException("the file has no audio")
        extractor.selectTrack(trackIndex)
        val inputFormat = extractor.getTrackFormat(trackIndex)
        val codec = android.media.MediaCodec.createDecoderByType(
            inputFormat.getString(android.media.MediaFormat.KEY_MIME)!!,
        )
        val samples = ArrayList<Float>()
        val maxSeconds = 8
        // Rate and channel count start from the track format, and an output format change may
        // replace them before any samples arrive.
        var sampleRate = inputFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
        var channels = inputFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)
        try {
            codec.configure(inputFormat, null, null, 0)
            codec.start()
            val info = android.media.MediaCodec.BufferInfo()
            var inputDone = false
            // Decoding stops once about 8 seconds of mono samples are collected at the current
            // rate, or at end of stream, so long files are not fully decoded.
            while (samples.size < sampleRate * maxSeconds) {
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        val buffer = codec.getInputBuffer(index)!!
                        val read = extractor.readSampleData(buffer, 0)
                        if (read < 0) {
                            // Once the extractor runs dry, an empty buffer flagged END_OF_STREAM
                            // tells the codec to drain; no input is queued after that.
                            codec.queueInputBuffer(index, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(index, 0, read, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, 10_000)
                if (outIndex == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val outputFormat = codec.outputFormat
                    sampleRate = outputFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
                    channels = outputFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIndex >= 0) {
                    // Output is read as little-endian 16-bit PCM. Each frame's channels are scaled
                    // to -1..1 and averaged to mono: stereo samples 16384 and 0 give (0.5 + 0) / 2
                    // = 0.25.
                    val buffer = codec.getOutputBuffer(outIndex)!!
                        .order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    val shorts = buffer.asShortBuffer()
                    val frames = shorts.remaining() / channels.coerceAtLeast(1)
                    for (frame in 0 until frames) {
                        var mixed = 0f
                        for (channel in 0 until channels) {
                            mixed += shorts.get(frame * channels + channel) / 32768f
                        }
                        samples.add(mixed / channels)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            // stop is wrapped because it can throw if the codec never started. release still runs
            // either way.
            runCatching { codec.stop() }
            codec.release()
        }
        // With 44100 Hz input, anything under 22050 samples is refused.
        if (samples.size < sampleRate / 2) throw java.io.IOException("the clip is shorter than half a second")
        val originalSize = samples.size
        var resampled = samples.toFloatArray()
        val targetRate = 24_000
        if (sampleRate != targetRate) {
            // The output count keeps the duration: 352800 samples at 44100 Hz give 352800 × 24000
            // / 44100 = 192000. The multiply is done in Long to avoid overflow.
            val outCount = (originalSize.toLong() * targetRate / sampleRate).toInt()
            val resampledBuffer = FloatArray(outCount)
            for (index in 0 until outCount) {
                // Linear interpolation. Output index 1 from 44100 Hz maps to source position
                // 1.8375, which blends samples 1 and 2 with weights 0.1625 and 0.8375. Indices are
                // clamped to the last sample at the end.
                val srcPos = index.toDouble() * sampleRate / targetRate
                val low = srcPos.toInt().coerceAtMost(originalSize - 1)
                val high = (low + 1).coerceAtMost(originalSize - 1)
                val frac = (srcPos - low).toFloat()
                resampledBuffer[index] = resampled[low] * (1 - frac) + resampled[high] * frac
            }
            resampled = resampledBuffer
        }
        val target = voiceClipFile(context, slot)
        target.parentFile?.mkdirs()
        val temp = java.io.File("${target.path}.part")
        FileOutputStream(temp).use { out ->
            writeWavPcm16(out, resampled.copyOf(minOf(resampled.size, 192_000)))
        }
        // The clip is written to a .part file and renamed, so the slot never holds a half-written
        // WAV. A failed rename throws, and the .part file stays behind.
        if (!temp.renameTo(target)) throw java.io.IOException("could not store the clip")
    } finally {
        extractor.release()
    }
}

/**
 * Writes a 44-byte canonical WAV header followed by little-endian PCM. The rate and channel fields
 * are fixed, so the samples must already be mono at 24 kHz.
 */
private fun writeWavPcm16(out: FileOutputStream, samples: FloatArray) {
    val byteCount = samples.size * 2
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    header.put("RIFF".toByteArray())
    // The RIFF size counts everything after this field: 36 more header bytes plus the data.
    header.putInt(36 + byteCount)
    header.put("WAVE".toByteArray())
    header.put("fmt ".toByteArray())
    header.putInt(16)
    // Format 1 is plain PCM, followed by a channel count of 1.
    header.putShort(1)
    header.putShort(1)
    header.putInt(24_000)
    // The byte rate is 24000 samples × 2 bytes = 48000, and each block is 2 bytes of 16-bit mono.
    header.putInt(48_000)
    header.putShort(2)
    header.putShort(16)
    header.put("data".toByteArray())
    header.putInt(byteCount)
    out.write(header.array())
    val pcm = java.nio.ByteBuffer.allocate(byteCount).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    for (sample in samples) {
        // Samples are clamped, then scaled by 32767. For example 0.5 becomes 16383 and -1.5
        // becomes -32767.
        val value = (sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
        pcm.putShort(value.toShort())
    }
    out.write(pcm.array())
}

internal fun downloadModel(
    context: Context,
    model: app.ai.ModelRef,
    cancelled: () -> Boolean,
    progress: (Long, Long) -> Unit,
) {
    // Anything other than a .gguf file is refused before any network access.
    require(model.file.endsWith(".gguf", ignoreCase = true)) { "only GGUF models are supported" }
    val target = modelFileFor(context, model)
    // An existing target is taken as finished. Only the .part file is ever written, and it is
    // renamed into place at the end.
    if (target.isFile) return
    val part = partFileOf(target)
    target.parentFile?.mkdirs()
    // The preference "ai.modelHost" (e.g. "http://127.0.0.1:8080") stands in for the model host.
    val host = context.getSharedPreferences("game_manager", Context.MODE_PRIVATE).getString("ai.modelHost", null)
    var url = java.net.URL(if (host.isNullOrBlank()) model.url else host + java.net.URL(model.url).path)
    var hops = 0
    while (true) {
        // The .part length is read again on every loop, so after a redirect the Range header still
        // resumes from what is on disk.
        val resumeFrom = if (part.isFile) part.length() else 0L
        val connection = (url.openConnection() as java.net.HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "DorvaZa-AI-Mod")
            if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
        }
        try {
            when (val code = connection.responseCode) {
                in 300..399 -> {
                    // Redirects are followed by hand, at most 8 hops.
                    val location = connection.getHeaderField("Location") ?: throw java.io.IOException("redirect without a location")
                    if (++hops > 8) throw java.io.IOException("too many redirects")
                    // Location is resolved against the current URL, so a relative redirect also
                    // works.
                    url = java.net.URL(url, location)
                    continue
                }
                416 -> if (resumeFrom > 0) break else throw java.io.IOException("HTTP $code") // the part file is already complete
                // 200 means the full file, so the part file is cut back to zero. 206 means the
                // server honoured the Range request, so writing continues at resumeFrom.
                200, 206 -> {
                    val resumed = code == 206
                    val length = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                    val total = when {
                        length < 0 -> -1L
                        // With 100 MB already on disk and a 206 Content-Length of 400 MB, the
                        // expected total is 500 MB. Without a Content-Length the total is -1 and
                        // is not checked.
                        resumed -> resumeFrom + length
                        else -> length
                    }
                    java.io.RandomAccessFile(part, "rw").use { file ->
                        val start = if (resumed) resumeFrom else 0L
                        file.setLength(start)
                        file.seek(start)
                        val buffer = ByteArray(64 * 1024)
                        connection.inputStream.use { input ->
                            var done = start
                            var lastReport = 0L
                            while (true) {
                                // Cancelling throws InterruptedException but keeps the .part file,
                                // so a later call resumes from it.
                                if (cancelled()) throw InterruptedException("download cancelled")
                                val read = input.read(buffer)
                                if (read < 0) break
                                file.write(buffer, 0, read)
                                done += read
                                val now = System.currentTimeMillis()
                                // Progress is reported at most about every 250 ms, plus one final
                                // report after the stream ends.
                                if (now - lastReport > 250) {
                                    lastReport = now
                                    progress(done, total)
                                }
                            }
                            // A short or over-long body throws and leaves the part file for a
                            // later resume.
                            if (total >= 0 && done != total) throw java.io.IOException("download ended at $done of $total bytes")
                            progress(done, total)
                        }
                    }
                    break
                }
                else -> throw java.io.IOException("HTTP $code")
            }
        } finally {
            connection.disconnect()
        }
    }
    if (!part.renameTo(target)) throw java.io.IOException("could not move the model into place")
}

/** Reads manifest.json whether a mod is shipped as a folder or as a .zip. */
@Suppress("NestedBlockDepth")
internal fun java.io.File.readManifestJson(): String {
    // A folder only counts its direct child manifest.json.
    if (GameStorage.isDirectoryAt(this)) {
        return GameStorage.readText(checkNotNull(ModuleDataLoader.findChildFile(this, "manifest.json")), Charsets.UTF_8)
    }
    // Shallowest manifest.json wins; of entries at equal depth the first one is kept.
    return ZipInputStream(GameStorage.openInput(this)).use { zip ->
        var found: Pair<Int, String>? = null
        while (true) {
            val entry = zip.nextEntry ?: break
            if (entry.isDirectory) continue
            // Only entries named exactly manifest.json, or ending in /manifest.json, are
            // considered.
            if (entry.name != "manifest.json" && !entry.name.endsWith("/manifest.json")) continue
            // Depth is the number of slashes: "manifest.json" is 0 and "mod/manifest.json" is 1.
            val depth = entry.name.count { it == '/' }
            if (found != null && found.first <= depth) continue
            val data = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            // Reads at most 262145 bytes, one past the 256 KiB limit, so an oversized manifest is
            // caught by the size check below without reading the whole entry.
            while (data.size() <= 262_144) {
                val read = zip.read(buffer, 0, minOf(buffer.size, 262_145 - data.size()))
                if (read < 0) break
                data.write(buffer, 0, read)
            }
            val bytes = data.toByteArray()
            require(bytes.size <= 262_144) { "oversized manifest.json" }
            found = depth to String(bytes, Charsets.UTF_8)
        }
        checkNotNull(found) { "no manifest.json" }.second
    }
}

/** Mod packages in the mods folder: folders with a manifest.json and .zip files. */
internal fun listModPackages(dir: java.io.File): List<java.io.File> =
    ModuleDataLoader.findChildFile(dir, "mods")
        ?.takeIf(GameStorage::isDirectoryAt)
        ?.let { GameStorage.listChildren(it).orEmpty() }
        .orEmpty()
        .filter { entry ->
            if (GameStorage.isDirectoryAt(entry)) {
                // A folder counts as a mod package only if it holds a manifest.json file. Any .zip
                // file is accepted by name alone, whatever it contains.
                ModuleDataLoader.findChildFile(entry, "manifest.json")?.let(GameStorage::isFileAt) == true
            } else {
                entry.name.lowercase(Locale.ROOT).endsWith(".zip")
            }
        }
        .sortedWith(SortComparator(4))

internal fun java.io.File.lowerCaseName(): String = name.lowercase(Locale.ROOT)

internal fun scanModPackages(context: Context, dir: java.io.File): ModuleMods {
    // A package whose manifest cannot be read or parsed is still listed, under its file name with
    // an empty version, so one bad package does not hide the others.
    val mods = listModPackages(dir).map { file ->
        runCatching {
            ModManifestParser.parse(file.readManifestJson())
                .let { FoundModVersion(it.name, it.version) }
        }.getOrElse {
            FoundModVersion(file.name, "")
        }
    }
    val preferences = GameStorage.getPreferences(context, "module_mods")
    val key = dir.lowerCaseName()
    // selected is null when the prefs hold no entry for the folder's lowercased name. Otherwise it
    // is the stored boolean.
    val selected = key.takeIf(preferences::contains)?.let { preferences.getBoolean(it, false) }
    return ModuleMods(ArrayList(mods), selected)
}

/**
 * A missing field and an empty string are both rejected with the field's name.
 */
private fun JSONObject.requireString(name: String): String =
    optString(name).takeIf { it.isNotEmpty() }
        ?: throw IllegalArgumentException("'$name' is required")

/**
 * Maps a locale tag to the launcher's resource qualifier; languages without
 * one fall back to English, Chinese is split into simplified and traditional.
 */
internal fun mapLocaleCode(tag: String): String {
    // Both "-" and "_" separate subtags. For example "pt_PT" becomes ["pt", "pt"] and maps to
    // "pt-rBR", "de-AT" maps to "de", and "nl" falls back to "en".
    val parts = tag.lowercase(Locale.ROOT).split('-', '_')
    return when (parts.first()) {
        "zh" -> when {
            parts.isEmpty() -> "zh-rCN"
            // Chinese with any subtag listed in TraditionalChineseTags maps to the Taiwan
            // qualifier. All other Chinese tags map to the mainland one.
            parts.any { it in ModManager.TraditionalChineseTags } -> "zh-rTW"
            else -> "zh-rCN"
        }
        "pt" -> "pt-rBR"
        in LauncherLocales -> parts.first()
        else -> "en"
    }
}

/**
 * Primary language subtags whose resource qualifier is the bare subtag itself.
 */
private val LauncherLocales = setOf("bn", "cs", "de", "el", "es", "fr", "hi", "id", "it", "ja", "ko", "pl", "ru", "th", "tr", "vi")

/**
 * A null object stands for the narrator. Missing fields become empty strings or false, except key,
 * which becomes "unknown".
 */
internal fun parseUnitInfo(obj: JSONObject?): app.ai.Speaker =
    if (obj == null) app.ai.Speaker.NARRATOR
    else app.ai.Speaker(
        key = obj.optString("key", "unknown"),
        troop = obj.optString("troop"),
        name = obj.optString("name"),
        female = obj.optBoolean("female"),
        hero = obj.optBoolean("hero"),
        player = obj.optBoolean("player"),
        faction = obj.optString("faction"),
        factionName = obj.optString("faction_name"),
    )

/** The model to use for [kind] ("tts" or the language model), with defaults for unset entries. */
internal fun modelRefFor(settings: Map<String, String>, kind: String): ModelRef {
    // The source defaults to "hf". Any kind other than "tts" gets the language model reference.
    val source = settings["source"] ?: "hf"
    return if (kind == "tts") {
        // A missing or blank entry falls back to the built-in repository and file, so clearing a
        // setting restores the default.
        val repo = (settings["tts-model"] ?: "").ifBlank { "audio-cpp/audio.cpp-gguf" }
        val file = (settings["tts-file"] ?: "").ifBlank { "MOSS-TTS-Nano-100M-GGUF/moss-tts-nano-100m-q8_0.gguf" }
        ModelRef("tts", source, repo, file)
    } else {
        val repo = (settings["llm-model"] ?: "").ifBlank { "prism-ml/Ternary-Bonsai-2-2B-gguf" }
        val file = (settings["llm-file"] ?: "").ifBlank { "Ternary-Bonsai-2-2B-PQ2_0.gguf" }
        ModelRef("llm", source, repo, file)
    }
}
