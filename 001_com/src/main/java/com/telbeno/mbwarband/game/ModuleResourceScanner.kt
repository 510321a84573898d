/*
 * Checks a module's model references against the BRF files it loads. `scanModule` reads
 * `load_resource` and `load_mod_resource` entries from module.ini and resolves each to a BRF file,
 * with a `wb_` fallback into the mod directory. It then harvests length-prefixed ASCII ids from
 * every resolved file. Model names come from skins.txt, item_kinds1.txt, map_icons.txt and
 * scene_props.txt, plus a fixed engine list, and each name missing from the id set is reported
 * under its group label. `check` wraps the scan and publishes its progress and outcome through the
 * volatile `state`.
 */
package com.telbeno.mbwarband.game

import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Scans a module's BRF resources and text files for model ids that none of the
 * found BRF files provide.
 */
class ModuleResourceScanner {

    /**
     * Volatile so another thread polling `state` sees each replacement made by `check`.
     */
    @Volatile var state = ResourceCheckState(false, null)

    /** Scans [module], showing the last report as running meanwhile; a scan that throws reports failed. */
    fun check(module: WarbandModule): ResourceCheckState {
        // The previous report stays visible while the new scan runs.
        state = ResourceCheckState(true, state.report)
        val report = try {
            scanModule(module)
        } catch (error: Exception) {
            // A thrown Exception becomes a failed result with zero counts and empty lists rather
            // than propagating.
            BrfScanResult(true, 0, 0, emptyList(), emptyList(), emptyList())
        }
        // `state` is replaced only after the scan ends, so it is never left marked running after
        // an Exception.
        return ResourceCheckState(false, report).also { state = it }
    }

    companion object {
        /** wb_ resources whose meshes are split into several BRF files. */
        @JvmField
        val splitResources: Map<String, List<String>> = mapOf("wb_beards_hair" to listOf("beards", "hair"))

        @JvmField
        val battleTracks: List<String> = listOf("battle_track")

        @JvmField
        val whitespacePattern = Regex("\\s+")

        /** Finds [name] in [dir], first exactly, then ignoring case. */
        @JvmStatic
        fun file(dir: File, name: String): File? {
            val f = File(dir, name)
            if (f.isFile) return f
            // A null `listFiles` result, such as for a missing or unreadable directory, yields
            // null.
            return dir.listFiles()?.firstOrNull { it.isFile && it.name.equals(name, ignoreCase = true) }
        }

        /** Reads a text file and splits each line into whitespace-separated tokens; null if missing, empty or too large. */
        @JvmStatic
        fun readTokenLines(dir: File, relPath: String): List<List<String>>? {
            val f = file(dir, relPath) ?: return null
            // 64L shl 20 is 67,108,864 bytes; zero-length files are also rejected.
            if (f.length() <= 0L || f.length() > (64L shl 20)) return null
            return try {
                // Blank lines become empty token lists, so list positions still match file line
                // positions.
                f.readLines(Charsets.US_ASCII).map { line ->
                    line.trim().split(whitespacePattern).filter { it.isNotEmpty() }
                }
            } catch (t: Throwable) {
                null
            }
        }

        /** Reads a count followed by that many tokens. */
        @JvmStatic
        fun readCountedStrings(it: Iterator<String>): List<String> {
            // The count token is consumed even when it is not an integer.
            val count = if (it.hasNext()) it.next().toIntOrNull() else null
            if (count == null) return emptyList()
            // A negative count gives an empty range; input shorter than the count gives a shorter
            // list.
            return (0 until count).mapNotNull { _ -> if (it.hasNext()) it.next() else null }
        }

        @JvmStatic
        fun scanModule(module: WarbandModule): BrfScanResult {
            val missingBrfs = ArrayList<String>()
            val fallbackBrfs = ArrayList<String>()
            val externalBrfFiles = LinkedHashSet<File>()

            // Root comes before backend, so a BRF in the root's Resource directory wins.
            val modBases = listOfNotNull(module.root, module.backend)
            // load_resource / load_mod_resource entries of module.ini; text after '#' is a comment.
            val moduleIni = file(module.root, "module.ini")
                ?.takeIf { mf -> mf.length() in 1..(64L shl 20) }
            val brfEntries = moduleIni?.let { mf ->
                runCatching {
                    mf.readLines(Charsets.UTF_8).mapNotNull { rawLine ->
                        val line = rawLine.substringBefore('#').trim().removePrefix("\uFEFF")
                        val idx = line.indexOf('=')
                        // Lines with no '=' or with nothing before it are skipped.
                        if (idx <= 0) return@mapNotNull null
                        val key = line.substring(0, idx).trim().lowercase()
                        val modRes = when (key) {
                            "load_resource" -> false
                            "load_mod_resource" -> true
                            else -> return@mapNotNull null
                        }
                        val name = line.substring(idx + 1).trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                        modRes to name
                    }
                }.getOrNull()
            } ?: emptyList()

            for ((isModRes, name) in brfEntries) {
                val brfName = "$name.brf"
                if (!isModRes) {
                    val found = module.modManager?.let { file(it, brfName) }
                    if (found != null) externalBrfFiles += found
                    else {
                        // Names are compared lowercased, so `commonResources` entries must be
                        // lowercase to match.
                        val builtin = brfName.lowercase(Locale.ROOT) in module.commonResources
                        if (!builtin) missingBrfs.add("CommonRes/$brfName")
                    }
                    continue
                }
                // Each base's Resource directory is found exactly or case-insensitively, and the
                // first base that holds the file is used.
                val inBase = modBases.firstNotNullOfOrNull { base ->
                    val resourceDir = File(base, "Resource").takeIf { it.isDirectory }
                        ?: base.listFiles().orEmpty()
                            .firstOrNull { it.isDirectory && it.name.equals("Resource", ignoreCase = true) }
                    resourceDir?.let { file(it, brfName) }
                }
                if (inBase != null) { externalBrfFiles += inBase; continue }

                // Fallback for wb_ entries: look for the separate per-part BRFs in the mod directory.
                val byName = if (!name.startsWith("wb_", ignoreCase = true)) {
                    emptyList()
                } else {
                    val entityName = name.substring(3)
                    // Example: "wb_beards_hair" maps to beards.brf and hair.brf; "wb_horses" maps
                    // to horses.brf.
                    splitResources[name.lowercase(Locale.ROOT)] ?: listOf(entityName)
                }
                val found = ArrayList<File>()
                for (en in byName) {
                    module.modManager?.let { file(it, "$en.brf") }?.let { found += it }
                }
                // Any one found part counts as a fallback, and all found parts are loaded.
                if (found.isEmpty()) {
                    missingBrfs.add("Resource/$brfName")
                } else {
                    externalBrfFiles += found
                    fallbackBrfs.add("Resource/$brfName")
                }
            }

            // Ids stored inside the found BRF files: a 4-byte length followed by printable ASCII.
            val brfInternalIds = HashSet<String>()
            // A LinkedHashSet, so a file reached through several entries is read and counted once.
            for (brf in externalBrfFiles) {
                // A file that cannot be opened or mapped is skipped silently.
                runCatching {
                    FileInputStream(brf).use { stream ->
                        val map = stream.channel.map(
                            java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, stream.channel.size(),
                        )
                        val size = map.limit()
                        var i = 0
                        val buffer = ByteArray(127)
                        while (i + 4 < size) {
                            val idLen = map.get(i).toInt() and 0xFF
                            // A header is a first byte of 1 to 127 followed by three zero bytes,
                            // with the whole id inside the file.
                            if (idLen in 1..127 &&
                                map.get(i + 1).toInt() == 0 &&
                                map.get(i + 2).toInt() == 0 &&
                                map.get(i + 3).toInt() == 0 &&
                                i + 4 + idLen <= size
                            ) {
                                var ok = true
                                for (k in 0 until idLen) {
                                    val b = map.get(i + 4 + k)
                                    // Bytes are signed, so values of 0x80 and above are negative
                                    // and rejected like spaces and control bytes.
                                    if (b < 0x21 || b > 0x7E) { ok = false; break }
                                    buffer[k] = b
                                }
                                if (ok) {
                                    brfInternalIds += String(buffer, 0, idLen, Charsets.US_ASCII).lowercase(Locale.ROOT)
                                    // A matched id is skipped whole; any other position advances
                                    // by one byte.
                                    i += 4 + idLen
                                    continue
                                }
                            }
                            i++
                        }
                    }
                }
            }

            val heads = ArrayList<String>()
            val hair = ArrayList<String>()
            val beards = ArrayList<String>()
            readTokenLines(module.root, "skins.txt")?.let { lines ->
                var idx = 2
                while (idx + 2 < lines.size) {
                    val nameToks = lines[idx]
                    val flagToks = lines[idx + 1]
                    val bodyToks = lines[idx + 2]
                    // A skin starts with three lines: a two-token line ending in an integer, a
                    // three-token line, and a line whose second token is an integer.
                    if (nameToks.size == 2 && nameToks[1].toLongOrNull() != null &&
                        flagToks.size == 3 && bodyToks.size >= 2 && bodyToks[1].toIntOrNull() != null
                    ) {
                        heads.add(bodyToks[0])
                        // Tokens from all later lines are flattened, so a count and its names may
                        // span several lines; the hair list is read first, then the beard list.
                        val it = lines.subList(idx + 3, lines.size).asSequence().flatten().iterator()
                        hair.addAll(readCountedStrings(it))
                        beards.addAll(readCountedStrings(it))
                        // Scanning resumes after the three header lines, and the lines just read
                        // for hair and beards are checked again as possible headers.
                        idx += 3
                    } else idx++
                }
            }

            val items = ArrayList<String>()
            for (toks in readTokenLines(module.root, "item_kinds1.txt").orEmpty()) {
                val mc = toks.getOrNull(3)?.toIntOrNull()
                val id = toks.firstOrNull()
                if (id == null || !id.startsWith("itm_") || mc == null || mc < 0) continue
                // Example: "itm_x a b 2 m1 0 m2 0" has mc = 2 and adds m1 and m2, taking every
                // other token from index 4.
                for (i in 0 until mc) toks.getOrNull(4 + i * 2)?.let(items::add)
            }

            val mapIcons = readTokenLines(module.root, "map_icons.txt").orEmpty()
                .drop(2)
                .mapNotNull { toks ->
                    val model = toks.getOrNull(2)
                    // Lines after the first two count only with at least 8 tokens, an integer at
                    // index 1 and a number at index 3.
                    if (model != null && toks.size >= 8 &&
                        toks.getOrNull(1)?.toLongOrNull() != null &&
                        toks.getOrNull(3)?.toFloatOrNull() != null
                    ) model else null
                }

            val sceneProps = readTokenLines(module.root, "scene_props.txt").orEmpty()
                .mapNotNull { toks ->
                    val model = toks.getOrNull(3)
                    // `getOrNull(3)` returns null for blank lines, so `toks[0]` is read only when
                    // at least four tokens exist.
                    if (model != null && toks[0].startsWith("spr_")) model else null
                }

            // The engine group checks `battleTracks` whatever the text files contain.
            val candidateGroups = listOf(
                "engine" to battleTracks,
                "heads" to heads,
                "hair" to hair,
                "beards" to beards,
                "items" to items,
                "mapIcons" to mapIcons,
                "sceneProps" to sceneProps,
            ).map { (label, candidates) ->
                label to candidates
                    .filter { it != "0" && !it.equals("none", ignoreCase = true) }
            }
            val groups = candidateGroups.mapNotNull { (label, candidates) ->
                val missing = candidates
                    .filter { it.lowercase(Locale.ROOT) !in brfInternalIds }
                    .distinct()
                if (missing.isEmpty()) null else ModelGroup(label, missing)
            }

            return BrfScanResult(
                failed = false,
                loadedBrfs = externalBrfFiles.size,
                checkedMeshes = candidateGroups.sumOf { it.second.size },
                missingBrfs = missingBrfs.distinct(),
                fallbackBrfs = fallbackBrfs.distinct(),
                groups = groups,
            )
        }
    }
}
