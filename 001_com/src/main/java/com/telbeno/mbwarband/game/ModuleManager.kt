/*
 * Keeps a downloadable content library in step with files on disk. It fetches a JSON manifest,
 * parses and filters it into LibraryData, caches preview images and reports state changes as JSON
 * events through eventSink. Downloads run one at a time on a single-thread executor, tracked by
 * activeTask. Archives unpack into stagingDir and are swapped into library/localization or
 * library/resources, with installed.json updated afterwards. Fields read by buildStatus are
 * guarded by lock, and installed.json writes are guarded by LibraryManager.stateLock.
 */
package com.telbeno.mbwarband.game

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import app.bridge.ModBridge
import app.bridge.ModManager
import app.bridge.VersionComparator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * The callbacks are plain function values. packStore and localizationStore each receive a pack id,
 * and eventSink receives one serialized JSON event per call.
 */
class ModuleManager(
    context: Context,
    val requester: ModBridge,
    val packStore: (String) -> Unit,
    val localizationStore: (String) -> Unit,
    val resourceStore: (File) -> Unit,
    val eventSink: (String) -> Unit,
) {
    /**
     * The application context is kept so that the manager does not hold on to a short-lived caller
     * context.
     */
    val context: Context = context.applicationContext
    val libraryDir = File(this.context.filesDir, "library")
    val manifestFile = File(libraryDir, "manifest.json")
    val stagingDir = File(libraryDir, "staging")
    val imageCacheDir = File(this.context.cacheDir, "library-images")
    /**
     * Guards library, state, lastError, checkedAt, activeTask, imageUrls and pingStarted, which
     * are read from several threads.
     */
    val lock = Any()
    /**
     * A single thread, so queued library jobs run strictly one after another.
     */
    val worker = Executors.newSingleThreadExecutor(DaemonThreadFactory("library"))
    /**
     * A separate single thread for downloads, so a running download does not block jobs queued on
     * worker.
     */
    val downloader = Executors.newSingleThreadExecutor(DaemonThreadFactory("library-download"))
    /**
     * Up to four threads named library-ping.
     */
    val pingPool = Executors.newFixedThreadPool(4) { runnable -> Thread(runnable, "library-ping") }
    var library: LibraryData? = null
    /**
     * Moves from "none" to "loading", then to "ready" or "offline", as set by refresh.
     */
    var state = "none"
    var lastError: String? = null
    var checkedAt = 0L
    var activeTask: DownloadState? = null
    val pingResults = HashMap<String, Any>()
    val imageUrls = HashMap<String, String>()
    var pingStarted = false
    /**
     * The elapsed-realtime timestamp of the last progress event, used by reportProgress for
     * throttling.
     */
    var lastProgressTime = 0L
    init {
        // A preference may point the library at another address, such as a local server.
        this.context.getSharedPreferences("library", Context.MODE_PRIVATE).getString("libraryUrl", null)?.let { libraryUrl = it }
        // The preference is applied before this job is queued, so the job sees the overridden
        // libraryUrl.
        worker.execute(ConfigLoadTask(this, 1))
    }

    /**
     * The whole read-modify-write of installed.json happens under one global lock, so two managers
     * cannot lose each other's edits. action mutates the loaded object in place before it is
     * saved.
     */
    fun updateInstalled(action: (JSONObject) -> Unit) {
        synchronized(LibraryManager.stateLock) {
            val installed = loadInstalledIndex(context)
            action(installed)
            libraryDir.mkdirs()
            val temporary = File(libraryDir, "installed.json.tmp")
            temporary.writeText(installed.toString())
            // The data is written to a temporary file and renamed, so an interrupted write leaves
            // the previous installed.json intact. LibraryManager.stateLock is shared by all managers.
            check(temporary.renameTo(File(libraryDir, "installed.json"))) { "could not save the library" }
        }
    }

    /**
     * Only flags the task and drops its connection. The loops in extractArchive check the flag,
     * and a blocked read in downloadFile fails once the connection is disconnected.
     */
    fun cancelDownload() {
        val task = synchronized(lock) { activeTask } ?: return
        task.cancelled = true
        try { task.connection?.disconnect() } catch (ignored: Throwable) {}
    }

    /**
     * Progress events are throttled to at most one every 250 ms. Calls at 1000, 1100 and 1260 ms
     * emit at 1000 and 1260 only.
     */
    fun reportProgress(task: DownloadState) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastProgressTime < 250) return
        lastProgressTime = now
        eventSink(JSONObject().put("event", "progress").put("task", taskToJson(task)).toString())
    }

    /**
     * Streams the item's URL into output, with a 20000 timeout passed to openConnection. The
     * connection is published on the task so that cancelDownload can disconnect it mid-read.
     */
    fun downloadFile(task: DownloadState, output: File) {
        val limit = task.client.kind.maxDownloadSize
        val download = openConnection(task.client.path, 20000)
        task.connection = download
        try {
            val status = download.responseCode
            if (status !in 200..299) throw IOException("HTTP $status")
            val length = download.contentLengthLong
            // A length of -1 (unknown) passes this check; the running total below still enforces
            // the limit.
            require(length <= limit) { "the file is too large" }
            // Without a Content-Length, the manifest's size value is used for progress and may be
            // 0.
            task.total = if (length <= 0) task.client.metadata.optLong("size") else length
            // Requires three times the size in free space, since the archive, its unpacked copy
            // and the replaced install can coexist. A 100 MB file needs more than 300 MB free.
            check(task.total <= 0 || context.filesDir.usableSpace > task.total * 3) { "not enough storage" }
            download.inputStream.use { input ->
                output.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Checked per chunk, so an oversized stream stops within 64 KiB of the
                        // limit.
                        require(total <= limit) { "the file is too large" }
                        out.write(buffer, 0, read)
                        task.downloaded += read
                        reportProgress(task)
                    }
                }
            }
        } finally {
            task.connection = null
            download.disconnect()
        }
    }

    /**
     * Looks up the item and claims the single download slot inside the lock. Two concurrent calls
     * therefore cannot both start, and the second fails with "a download is already running".
     */
    fun startDownload(kind: String, id: String) {
        val client = synchronized(lock) {
            // An unknown kind throws only while there are items to test; with an empty library the
            // "not in the library" error is raised instead.
            val item = library?.modules?.firstOrNull { entry ->
                val requested = LibraryKind.entries.firstOrNull { it.id == kind }
                    ?: throw IllegalArgumentException("unknown library kind")
                entry.kind == requested && entry.name == id
            } ?: error("not in the library")
            check(!item.metadata.optBoolean("incompatible")) { "not for this launcher version" }
            check(activeTask == null) { "a download is already running" }
            activeTask = DownloadState(item)
            item
        }
        // The claim is made before queuing, so buildStatus reports the task even before the job
        // starts.
        downloader.execute(LibraryJob(this, client, 1))
    }

    /**
     * Unpacks the downloaded archive, wraps the payload with a pack.json, swaps it into
     * library/localization/<id>, records it in installed.json and notifies packStore.
     * extractArchive enforces the kind's unpacked size limit.
     */
    fun installPack(descriptor: ModuleDescriptor, downloaded: File, task: DownloadState) {
        val unpacked = File(stagingDir, "unpacked")
        extractArchive(downloaded, unpacked, descriptor.kind.maxUnpackedSize, task)
        // Archives may wrap their content in "files", optionally inside a single top folder
        val payload = sequenceOf(
            File(unpacked, "files"),
            unpacked.listFiles()?.singleOrNull()?.takeIf(File::isDirectory)?.let { File(it, "files") },
        ).filterNotNull().firstOrNull(File::isDirectory) ?: unpacked
        val work = File(stagingDir, "pack")
        // mkdirs returns false if work already exists, so a leftover staging/pack makes the
        // install fail rather than merge.
        check(work.mkdirs() && payload.renameTo(File(work, "files"))) { "could not prepare the pack" }
        File(work, "pack.json").writeText(
            JSONObject()
                .put("name", descriptor.metadata.optString("name"))
                .put("language", descriptor.metadata.getString("language"))
                .put("module", descriptor.metadata.optString("module").ifEmpty { null })
                .put("version", descriptor.version)
                .toString(),
        )
        // replaceFile moves the old install aside first, so a failed rename leaves an error rather
        // than a half-merged folder.
        replaceFile(work, File(File(context.filesDir, "library/localization"), descriptor.name))
        updateInstalled { json ->
            val localizations = json.optJSONObject("localization") ?: JSONObject().also { json.put("localization", it) }
            localizations.put(
                descriptor.name,
                JSONObject().put("name", descriptor.metadata.optString("name")).put("version", descriptor.version),
            )
        }
        // Clears a shared cache so that the installed packs are read again.
        CacheReset.installedPacks = null
        packStore(descriptor.name)
    }

    /**
     * Moves the unpacked resource pack into library/resources/<id> and records it. A reinstall
     * keeps the user's enabled choice.
     */
    fun installResource(descriptor: ModuleDescriptor, downloaded: File, task: DownloadState) {
        val unpacked = File(stagingDir, "unpacked")
        extractArchive(downloaded, unpacked, descriptor.kind.maxUnpackedSize, task)
        // A single top folder is unwrapped unless it is itself a game resource folder
        val payload = unpacked.listFiles()?.singleOrNull()
            ?.takeIf { it.isDirectory && it.name.lowercase() !in LIBRARY_RESOURCE_FOLDERS }
            ?: unpacked
        replaceFile(payload, File(File(context.filesDir, "library/resources"), descriptor.name))
        // Read before updateInstalled replaces the record. A pack not yet installed defaults to
        // enabled.
        val enabled = loadInstalledIndex(context).optJSONObject("resource")?.optJSONObject(descriptor.name)
            ?.optBoolean("enabled", true) ?: true
        updateInstalled { json ->
            val resources = json.optJSONObject("resource") ?: JSONObject().also { json.put("resource", it) }
            resources.put(
                descriptor.name,
                JSONObject()
                    .put("name", descriptor.metadata.optString("name"))
                    .put("version", descriptor.version)
                    .put("enabled", enabled),
            )
        }
    }

    /**
     * Fetches preview images for module pages and resource packs, caches them under imageCacheDir
     * and turns them into data URLs keyed by prefix. Anything left in the cache that is not wanted
     * this time is deleted.
     */
    fun cacheImages(value: LibraryData) {
        val targets = value.entries.map { "module-${it.optString("id")}" to it.optString("imageUrl") } +
            value.modules.filter { it.kind == LibraryKind.RESOURCE }.map { "resource-${it.name}" to it.metadata.optString("imageUrl") }
        // Entries without an image URL are dropped, and at most 32 images are kept in total.
        val wanted = targets.filter { it.second.isNotEmpty() }.take(32)
        imageCacheDir.mkdirs()
        val kept = HashSet<String>()
        // Names are prefix plus the last URL segment, reduced to letters, digits and "._-", then
        // cut to 120 characters. "module-abc" with ".../a b.png" becomes "module-abc-ab.png".
        val loaded = wanted.mapNotNull { (prefix, location) ->
            val fileName = "$prefix-${location.substringAfterLast('/')}"
                .filter { it.isLetterOrDigit() || it in "._-" }
                .take(120)
            kept.add(fileName)
            val cached = File(imageCacheDir, fileName)
            // Any failure, such as a download error or an unknown format, drops just that image.
            runCatching {
                if (!cached.isFile) {
                    // Each image download is capped at 256 KiB.
                    val data = downloadBytes(location, 262144L)
                    val temporary = File(imageCacheDir, "$fileName.tmp")
                    temporary.writeBytes(data)
                    // Written to a temporary name and renamed, so a partial download is never read
                    // as a cached image.
                    temporary.renameTo(cached)
                }
                val bytes = cached.readBytes()
                // The type comes from the leading bytes, not the URL. A file matching none of the
                // signatures is dropped.
                val type = when {
                    matchesSignature(bytes, 0, 0x89, 0x50, 0x4e, 0x47) -> "image/png"
                    matchesSignature(bytes, 0, 0xff, 0xd8, 0xff) -> "image/jpeg"
                    matchesSignature(bytes, 0, 0x47, 0x49, 0x46) -> "image/gif"
                    // This format needs two checks: a four-byte signature at offset 0 and another
                    // at offset 8.
                    matchesSignature(bytes, 0, 0x52, 0x49, 0x46, 0x46) && matchesSignature(bytes, 8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
                    else -> null
                }
                if (type != null) prefix to ("data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)) else null
            }.getOrNull()
        }
        // Files written this run but dropped later are also kept, since kept is filled before
        // download.
        imageCacheDir.listFiles().orEmpty().filter { it.name !in kept }.forEach { file ->
            file.delete()
        }
        synchronized(lock) {
            imageUrls.clear()
            imageUrls.putAll(loaded)
        }
        // An event is sent only if at least one image loaded, so an empty result does not trigger
        // one.
        if (loaded.isNotEmpty()) notifyChanged()
    }

    /**
     * Queues LibraryJob with mode 2 and the server addresses, once per manager; later calls return
     * at once.
     */
    fun pingServers() {
        val addresses = synchronized(lock) {
            // The return inside synchronized leaves pingServers entirely.
            if (pingStarted) return
            pingStarted = true
            library?.servers.orEmpty().map { it.getString("address") }
        }
        worker.execute(LibraryJob(this, addresses, 2))
    }

    /**
     * Downloads the manifest from libraryUrl, parses it and saves it to manifestFile, then
     * publishes it and caches images. Any exception marks the library offline while keeping the
     * previously loaded data.
     */
    fun refresh() {
        synchronized(lock) {
            // A second caller returns at once while a refresh is in progress.
            if (state == "loading") return
            state = "loading"
        }
        notifyChanged()
        try {
            // The manifest download is capped at 1 MiB.
            val manifest = String(downloadBytes(libraryUrl, 1048576L), Charsets.UTF_8)
            // Parsing happens before the file is saved, so a manifest that fails to parse never
            // replaces the saved one.
            val parsed = parseLibrary(JSONObject(manifest))
            libraryDir.mkdirs()
            File(libraryDir, "manifest.json.tmp").also {
                it.writeText(manifest)
                it.renameTo(manifestFile)
            }
            synchronized(lock) {
                library = parsed
                state = "ready"
                lastError = null
                checkedAt = System.currentTimeMillis()
            }
            notifyChanged()
            // Runs on the calling thread after the "ready" event, so the status is visible before
            // images arrive.
            cacheImages(parsed)
        } catch (error: Exception) {
            Log.w("Library", "Library unavailable: ${error.message}")
            synchronized(lock) {
                state = "offline"
                lastError = error.message
            }
            notifyChanged()
        }
    }

    /**
     * Refuses while the same id is downloading, then notifies localizationStore, deletes the files
     * and drops the installed record.
     */
    fun removeLocalization(id: String) {
        // The pattern rejects ids such as "..", so the delete below stays under
        // library/localization.
        require(idPattern.matches(id)) { "unknown translation" }
        synchronized(lock) {
            check(activeTask?.client?.name != id) { "the translation is being downloaded" }
        }
        localizationStore(id)
        File(File(context.filesDir, "library/localization"), id).deleteRecursively()
        updateInstalled { json -> json.optJSONObject("localization")?.remove(id) }
        CacheReset.installedPacks = null
    }

    /**
     * Only names are compared, so a download of another kind with the same id also blocks removal.
     */
    fun removeResource(id: String) {
        synchronized(lock) {
            check(activeTask?.client?.name != id) { "the pack is being downloaded" }
        }
        // The delete is skipped when the id fails the pattern, but the installed record is still
        // removed.
        File(File(context.filesDir, "library/resources"), id).takeIf { idPattern.matches(id) }?.deleteRecursively()
        updateInstalled { json -> json.optJSONObject("resource")?.remove(id) }
    }

    /**
     * Merges the parsed library with installed.json and the mod versions from requester into one
     * JSON snapshot. Each listed item is flagged as an update when its version is newer than the
     * installed one; installed packs no longer listed are added too.
     */
    fun buildStatus(): JSONObject {
        // If version lookup throws, every mod is treated as not installed.
        val versions = runCatching { requester.getVersions() }.getOrDefault(emptyMap())
        val installed = loadInstalledIndex(context)
        val installedLocalizations = installed.optJSONObject("localization") ?: JSONObject()
        val installedResources = installed.optJSONObject("resource") ?: JSONObject()
        // The disk and requester reads happen outside the lock; only the in-memory fields are read
        // under it.
        return synchronized(lock) {
            val parsed = library
            val groups = LibraryKind.entries.associateWith { JSONArray() }
            var updates = 0
            for (item in parsed?.modules.orEmpty()) {
                val current = when (item.kind) {
                    LibraryKind.LOCALIZATION -> installedLocalizations.optJSONObject(item.name)?.optString("version")
                    LibraryKind.MOD -> versions[item.name]
                    LibraryKind.RESOURCE -> installedResources.optJSONObject(item.name)?.optString("version")
                    LibraryKind.MOBILE_PATCH -> null
                }
                // Items marked incompatible never count as updates. Listed 1.2 with 1.1 installed
                // gives true; a missing install gives false.
                val updating = !item.metadata.optBoolean("incompatible") && isNewerVersion(item.version, current)
                if (updating) updates++
                groups.getValue(item.kind).put(
                    JSONObject(item.metadata.toString())
                        .put("installedVersion", current)
                        .put("update", updating)
                        .put("enabled", if (item.kind == LibraryKind.RESOURCE && current != null) installedResources.optJSONObject(item.name)?.optBoolean("enabled", true) else null)
                        .put("image", imageUrls["resource-${item.name}"]),
                )
            }
            // Installed resource packs that the library no longer lists
            val listedResources = parsed?.modules.orEmpty().filter { it.kind == LibraryKind.RESOURCE }.mapTo(HashSet()) { it.name }
            // For these unlisted packs, id and name fall back to the record's key.
            for (id in installedResources.keys().asSequence().filter { it !in listedResources }) {
                val record = installedResources.optJSONObject(id) ?: continue
                groups.getValue(LibraryKind.RESOURCE).put(
                    JSONObject()
                        .put("id", id)
                        .put("name", record.optString("name").ifEmpty { id })
                        .put("installedVersion", record.optString("version"))
                        .put("enabled", record.optBoolean("enabled", true))
                        .put("unlisted", true),
                )
            }
            // The current launcher version is fixed at 4.3 and is compared against the manifest's
            // launcher version.
            val launcher = JSONObject()
                .put("current", "4.3")
            parsed?.launcher?.let { latest ->
                val availableVersion = latest.getString("version")
                launcher
                    .put("latest", availableVersion)
                    .put("url", latest.opt("url"))
                    .put("update", isNewerVersion(availableVersion, "4.3"))
            }
            val builtIns = JSONArray()
            for (remote in parsed?.builtIns.orEmpty()) {
                // Matches built-ins by manifest id. An unknown id gives a null current version,
                // which is never an update.
                val current = ModManager.builtIns.firstOrNull { it.manifest.id == remote.getString("id") }?.manifest?.version
                builtIns.put(
                    JSONObject(remote.toString())
                        .put("current", current)
                        .put("update", isNewerVersion(remote.getString("version"), current)),
                )
            }
            val modules = JSONArray()
            for (module in parsed?.entries.orEmpty()) {
                modules.put(JSONObject(module.toString()).put("image", imageUrls["module-${module.optString("id")}"]))
            }
            val servers = JSONArray()
            for (server in parsed?.servers.orEmpty()) {
                servers.put(JSONObject(server.toString()).put("ping", pingResults[server.getString("address")]))
            }
            // mobilePatch is the first parsed mobile patch, or null; parseLibrary reads at most
            // one.
            JSONObject()
                .put("status", state)
                .put("available", parsed != null)
                .put("error", lastError)
                .put("checkedAt", checkedAt)
                .put("announcement", parsed?.announcement)
                .put("pageAnnouncements", parsed?.pageAnnouncements)
                .put("launcher", launcher)
                .put("officialSite", parsed?.officialSite)
                .put("supporters", parsed?.supporters)
                .put("builtIns", builtIns)
                .put("localizations", groups.getValue(LibraryKind.LOCALIZATION))
                .put("mods", groups.getValue(LibraryKind.MOD))
                .put("resourcePacks", groups.getValue(LibraryKind.RESOURCE))
                .put("mobilePatch", groups.getValue(LibraryKind.MOBILE_PATCH).optJSONObject(0))
                .put("modules", modules)
                .put("servers", servers)
                .put("pinging", pingStarted)
                .put("task", activeTask?.let { taskToJson(it) })
                .put("updates", updates)
        }
    }

    /**
     * Wraps an event name, the optional item and a full status snapshot. If building the snapshot
     * throws, a "failed" event carrying the message is sent instead.
     */
    fun sendEvent(event: String, client: ModuleDescriptor?) {
        val value = runCatching {
            JSONObject()
                .put("event", event)
                .put("kind", client?.kind?.id)
                .put("id", client?.name)
                .put("state", buildStatus())
        }.getOrElse {
            JSONObject().put("event", "failed").put("error", it.message)
        }
        eventSink(value.toString())
    }

    fun notifyChanged(event: String = "state") {
        sendEvent(event, null)
    }

    companion object {
        /**
         * Ids are 1 to 64 characters from letters, digits and "._-", so they cannot contain path
         * separators.
         */
        val idPattern = Regex("[A-Za-z0-9._-]{1,64}")
        /**
         * Accepts lowercase codes such as "en", "fra" or "pt-br".
         */
        val languagePattern = Regex("[a-z]{2,3}(?:-[a-z]{2})?")
        val sha256Pattern = Regex("[0-9a-f]{64}")
        val SUPPORT_LEVELS = setOf("full", "partial", "none")
        /**
         * The only string fields copied from a manifest item by sanitizeMetadata.
         */
        val IDENTIFIED_KEYS = listOf(
            "id", "name", "author", "summary", "description", "notes",
            "version", "category", "language", "module", "region",
        )
        /**
         * Lowercase folder names that installResource never unwraps as a top folder.
         */
        val LIBRARY_RESOURCE_FOLDERS = setOf(
            "commonres", "textures", "modules", "data", "resource", "sounds",
            "music", "languages", "main", "patch",
        )
        /**
         * The tool page's sections that may carry their own announcement.
         */
        val PAGE_IDS = listOf("game", "mods", "library", "savedata", "ai")

        /**
         * Reads an optional launcher version bound; a malformed one throws.
         */
        fun launcherVersionBound(name: String, item: JSONObject): String? {
            // A missing or blank value means no bound and returns null.
            val version = readContent(name, item) ?: return null
            require(version.length <= 64 && VersionComparator.VERSION_PATTERN.matches(version)) { "invalid $name" }
            return version
        }

        /**
         * Non-string values yield null.
         */
        fun announcementOf(value: Any?): String? = (value as? String)?.trim()

        /**
         * Volatile because refresh and sanitizeUrl read it from other threads after init may have
         * replaced it.
         */
        @Volatile var libraryUrl = "https://library.example/library.json"

        /**
         * Unpacks archive into destination with limits on the number of entries, total size and
         * paths. It checks the cancel flag per entry and verifies CRCs. It fails if no regular
         * file was written.
         */
        fun extractArchive(archive: File, destination: File, maxBytes: Long, task: DownloadState) {
            val root = destination.canonicalFile
            ZipFile(archive).use { zip ->
                var total = 0L
                zip.entries().asSequence().forEachIndexed { index, entry ->
                    if (task.cancelled) throw DownloadCancelledException()
                    // The index counts every entry, including skipped ones, so the limit is 50000
                    // entries.
                    require(index < 50000) { "the archive has too many files" }
                    val parts = entry.name.replace('\\', '/').split('/').filter { it.isNotEmpty() }
                    // Backslashes count as separators, so "a\..\b" is rejected just like "a/../b".
                    require(parts.none { it == "." || it == ".." }) { "the archive has an invalid path" }
                    // Entries that are empty after splitting, and macOS resource-fork folders, are
                    // skipped.
                    if (parts.isEmpty() || parts.first() == "__MACOSX") return@forEachIndexed
                    val target = File(root, parts.joinToString(File.separator))
                    // Entries must stay inside the destination folder
                    require(target.canonicalPath.startsWith(root.path + File.separator)) { "the archive has an invalid path" }
                    if (entry.isDirectory) {
                        target.mkdirs()
                        return@forEachIndexed
                    }
                    target.parentFile?.mkdirs()
                    val crc = CRC32()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(target).use { output ->
                            val remaining = maxBytes - total
                            val buffer = ByteArray(64 * 1024)
                            var written = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                written += read
                                require(written <= remaining) { "the file is too large" }
                                output.write(buffer, 0, read)
                                crc.update(buffer, 0, read)
                                total += read
                            }
                        }
                    }
                    // -1 means the archive recorded no CRC, so the check is skipped.
                    require(entry.crc == -1L || crc.value == entry.crc) { "the archive is damaged" }
                }
            }
            // Walks the whole destination, so files left from an earlier unpack would also satisfy
            // this.
            require(destination.walkTopDown().any { it.isFile }) { "the archive is empty" }
        }

        /**
         * Compares each expected value with the byte at offset plus its index, masked to 0..255. A
         * file shorter than the signature gives false.
         */
        fun matchesSignature(bytes: ByteArray, offset: Int, vararg signature: Int): Boolean {
            return signature.withIndex().all { (index, value) ->
                val byte = bytes.getOrNull(index + offset)
                byte != null && (byte.toInt() and 0xff) == value
            }
        }

        /**
         * Reads the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters,
         * the same form that sha256Pattern accepts.
         */
        fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    require(total <= Long.MAX_VALUE) { "the file is too large" }
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Renames destination to ".<name>.old", renames source into place, then removes the
         * backup. If the second rename fails, the backup is left and the error is raised.
         */
        fun replaceFile(source: File, destination: File) {
            destination.parentFile?.mkdirs()
            val backup = File(destination.parentFile, ".${destination.name}.old")
            backup.deleteRecursively()
            if (destination.exists() && !destination.renameTo(backup)) error("could not replace ${destination.name}")
            if (!source.renameTo(destination)) error("could not install ${destination.name}")
            backup.deleteRecursively()
        }

        /**
         * A missing install, or versions that cannot be compared, count as not newer.
         */
        fun isNewerVersion(version: String, installed: String?): Boolean {
            if (installed == null) return false
            return runCatching { VersionComparator.compareVersions(version, installed) > 0 }.getOrDefault(false)
        }

        fun taskToJson(value: DownloadState): JSONObject {
            return JSONObject()
                .put("kind", value.client.kind.id)
                .put("id", value.client.name)
                .put("done", value.downloaded)
                .put("total", value.total)
                .put("installing", value.installing)
        }

        /**
         * Reads at most the first 512 elements of the array and skips any that are not objects.
         */
        fun objects(name: String, source: JSONObject): List<JSONObject> {
            val items = source.optJSONArray(name) ?: return emptyList()
            return (0 until minOf(items.length(), 512)).map { items.optJSONObject(it) }.filterNotNull()
        }

        /**
         * Turns a raw manifest into LibraryData. Each item is sanitized and invalid ones are
         * dropped silently; only items that throw "unsupported library schema" stop parsing. Items
         * are deduplicated per kind and name, and mods are replaced by newer compatible builds
         * from modUpdates.
         */
        @JvmStatic
        fun parseLibrary(source: JSONObject): LibraryData {
            // A missing schemaVersion counts as 1.
            require(source.optInt("schemaVersion", 1) == 1) { "unsupported library schema" }
            val modulePool = LibraryKind.entries.flatMap { kind ->
                val stableItems = (if (kind == LibraryKind.MOBILE_PATCH) {
                    // The mobile patch is a single object rather than an array.
                    listOfNotNull(source.optJSONObject(kind.key))
                } else {
                    objects(kind.key, source)
                })
                    .mapNotNull { runCatching { parseItem(kind, it) }.getOrNull() }
                if (kind != LibraryKind.MOD) stableItems else {
                    // Newer builds of listed mods that this launcher version may use
                    val patches = objects("modUpdates", source)
                        .mapNotNull { patch ->
                            val minLauncher = patch.opt("minLauncherVersion") as? String
                            // A patch is kept only when its minLauncherVersion is present, well
                            // formed and at most 4.3.
                            if (minLauncher == null || minLauncher.length > 64 || !VersionComparator.VERSION_PATTERN.matches(minLauncher) || VersionComparator.compareVersions("4.3", minLauncher) < 0) {
                                null
                            } else {
                                runCatching { parseItem(kind, patch) }.getOrNull()?.takeIf { !it.metadata.optBoolean("incompatible") }
                            }
                        }
                        .groupBy { it.name }
                    // Picks the newest patch above the stable version. Stable 1.0 with patches
                    // 0.9, 1.1 and 1.2 yields 1.2; with no newer patch, the stable item stays.
                    stableItems.map { item ->
                        patches[item.name].orEmpty()
                            .filter { VersionComparator.compareVersions(it.version, item.version) > 0 }
                            .maxWithOrNull(Comparator { first, second -> VersionComparator.compareVersions(first.version, second.version) })
                            ?: item
                    }
                }
            }
            // Takes the first array entry whose launcher range includes 4.3 and whose html is a
            // string, else the legacy announcement field.
            val announcement = source.optJSONArray("announcements")
                ?.let { announcements ->
                    (0 until minOf(announcements.length(), 512)).firstNotNullOfOrNull { index ->
                        val item = announcements.optJSONObject(index) ?: return@firstNotNullOfOrNull null
                        // A malformed bound makes the entry inapplicable instead of failing the
                        // parse.
                        val applies = runCatching {
                            val minVersion = launcherVersionBound("minLauncherVersion", item)
                            val maxVersion = launcherVersionBound("maxLauncherVersion", item)
                            (minVersion == null || VersionComparator.compareVersions("4.3", minVersion) >= 0) &&
                                (maxVersion == null || VersionComparator.compareVersions("4.3", maxVersion) <= 0)
                        }.getOrDefault(false)
                        if (applies) announcementOf(item.opt("html")) else null
                    }
                }
                ?: announcementOf(source.opt("announcement"))
            // Keeps only known page ids with non-blank text; if none remain, the result is null.
            val pageAnnouncements = source.optJSONObject("pageAnnouncements")?.let { pages ->
                JSONObject().also { target ->
                    for (id in PAGE_IDS) {
                        val page = announcementOf(pages.opt(id))?.takeIf { it.isNotEmpty() } ?: continue
                        target.put(id, page)
                    }
                }.takeIf { it.length() > 0 }
            }
            // A launcher without a version is dropped. Its url may be null after sanitizing.
            val launcher = source.optJSONObject("launcher")?.let { item ->
                val version = readContent("version", item) ?: return@let null
                JSONObject().put("version", version).put("url", sanitizeUrl(item.optString("url"), false))
            }
            val builtIns = objects("builtIns", source).mapNotNull { item ->
                val id = readContent("id", item) ?: return@mapNotNull null
                JSONObject()
                    .put("id", id)
                    .put("name", readContent("name", item) ?: id)
                    .put("version", readContent("version", item) ?: return@mapNotNull null)
            }
            val names = HashSet<Pair<LibraryKind, String>>()
            // The first item of each kind and name wins. A mod's stable entry is already merged
            // with its patches at this point.
            val modules = modulePool.filter { names.add(it.kind to it.name) }
            // Module pages need both an id and a name; support is kept only when it is a known
            // level.
            val pages = objects("modules", source).mapNotNull { item ->
                sanitizeMetadata(item)
                    .takeIf { it.has("id") && it.has("name") }
                    ?.put("url", sanitizeUrl(item.optString("url"), false))
                    ?.put("support", item.optString("support").takeIf { it in SUPPORT_LEVELS })
            }
            // Servers need an address and a name, and repeated addresses keep their first entry.
            val servers = objects("servers", source).mapNotNull { item ->
                val address = sanitizeUrl(item.optString("address"), true) ?: return@mapNotNull null
                sanitizeMetadata(item)
                    .put("address", address)
                    .takeIf { it.has("name") }
            }.distinctBy { it.getString("address") }
            return LibraryData(
                announcement,
                pageAnnouncements,
                launcher,
                builtIns,
                modules,
                pages,
                servers,
                sanitizeUrl(source.optString("officialSite"), false),
                readContent("supporters", source),
            )
        }

        /**
         * Returns null for items lacking a valid id, version or URL, for a mod or mobile patch
         * without a well-formed sha256, and for a localization with a bad language. Items over the
         * launcher limit are kept but marked incompatible.
         */
        fun parseItem(kind: LibraryKind, source: JSONObject): ModuleDescriptor? {
            val metadata = sanitizeMetadata(source)
            val name = metadata.optString("id").takeIf { idPattern.matches(it) } ?: return null
            val itemVersion = readContent("version", source) ?: return null
            val url = sanitizeUrl(source.optString("url"), false) ?: return null
            // Uppercase hex is lowercased first, so "ABC…" and "abc…" are treated the same.
            val sha256 = source.optString("sha256").lowercase()
                .takeIf { sha256Pattern.matches(it) }
            if ((kind == LibraryKind.MOD || kind == LibraryKind.MOBILE_PATCH) && sha256 == null) return null
            if (kind == LibraryKind.LOCALIZATION && !languagePattern.matches(metadata.optString("language"))) return null
            // The bound is read from the nested "game" field of maxLauncherVersion.
            val launcherMax = source.optJSONObject("maxLauncherVersion")?.let { readContent("game", it) }
            val compatible = launcherMax == null || runCatching {
                VersionComparator.compareVersions("4.3", launcherMax) <= 0
            }.getOrDefault(false)
            // An uncomparable bound also marks the item incompatible, because the check then
            // defaults to false.
            if (!compatible) metadata.put("incompatible", true)
            return ModuleDescriptor(
                kind,
                name,
                itemVersion,
                url,
                sha256,
                metadata.apply {
                    // The display name falls back to the id, and the version is always the one
                    // that was parsed.
                    put("name", optString("name").ifEmpty { name })
                    put("version", itemVersion)
                    source.optLong("size").takeIf { it > 0 }?.let { put("size", it) }
                },
            )
        }

        /**
         * Builds a new object from whitelisted fields only, so unknown keys in the manifest never
         * reach the status JSON.
         */
        fun sanitizeMetadata(source: JSONObject): JSONObject {
            val content = JSONObject()
            for (name in IDENTIFIED_KEYS) {
                readContent(name, source)?.let { content.put(name, it) }
            }
            if (source.optBoolean("verified")) content.put("verified", true)
            if (source.optBoolean("ai")) content.put("ai", true)
            source.optJSONArray("languages")
                ?.let { items -> (0 until minOf(items.length(), 64)).map { items.optString(it) } }
                ?.filter { languagePattern.matches(it) }
                ?.let { content.put("languages", JSONArray(it)) }
            // Per-language texts are read from at most 64 languages, and only name and summary are
            // kept for each.
            source.optJSONObject("localizations")?.let { localizations ->
                content.put(
                    "localizations",
                    JSONObject().also { target ->
                        for (language in localizations.keys().asSequence().take(64)) {
                            val locale = localizations.optJSONObject(language) ?: continue
                            target.put(
                                language,
                                JSONObject()
                                    .apply {
                                        readContent("name", locale)?.let { put("name", it) }
                                        readContent("summary", locale)?.let { put("summary", it) }
                                    },
                            )
                        }
                    },
                )
            }
            // The manifest's "image" key is stored as "imageUrl", which cacheImages reads.
            sanitizeUrl(source.optString("image"), false)?.let { content.put("imageUrl", it) }
            return content
        }

        /**
         * Accepts strings or numbers, trims them and caps them at 2000 characters. A value of 1.5
         * becomes "1.5"; blank text, booleans and objects give null.
         */
        fun readContent(name: String, source: JSONObject): String? {
            val item = source.opt(name)
            return (item as? String ?: item as? Number)
                ?.toString()
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.take(2000)
        }

        fun sanitizeUrl(url: String, player: Boolean): String? {
            val value = url.trim()
            if (value.length > 2000) return null
            return when {
                value.startsWith("https://") -> value
                value.startsWith("http://") && (player || libraryUrl.startsWith("http://")) -> value
                else -> null
            }
        }
    }
}
