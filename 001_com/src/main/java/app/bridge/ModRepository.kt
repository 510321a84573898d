/*
 * Keeps mod packages in the app's files directory and turns them into InstalledMod records.
 * refreshPackages copies bundled packages from assets into packagesDir, removes retired bundled
 * packages, selects the device ABI and loads the review registry once. It then runs
 * validatePackage on each package directory. That check covers the allowed root files, size
 * limits, reserved ids, the mod.jar archive and the ABI's native object, and it hashes the
 * package. The id, version and hash together look up the review status, and saveReview rewrites
 * reviews.json through a temporary file. extractArchive copies the one package inside a zip into a
 * destination directory, limiting the size of each file.
 */
package app.bridge

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import app.collect.loadReviewRegistry
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Owns package discovery, ABI selection, validation and review persistence. */
class ModRepository(context: Context, val reservedIds: LinkedHashSet<String>) {
    private val root = File(context.filesDir, "native-mods")
    val packagesDir = File(root, "packages")
    val storageDir = File(root, "storage")
    val stagingDir = File(root, "staging")
    /**
     * Has the same name as the `_module` directory that refreshPackages leaves out of its scan.
     */
    val moduleDir = File(packagesDir, "_module")
    val reviewsFile = File(root, "reviews.json")
    val assets = context.assets
    /**
     * Passed to JarScanner.scanJar when a package declares a Java component.
     */
    val modApiClassLoader = ModApiClassLoader(
        context.classLoader, Any::class.java.classLoader
    )
    /**
     * Computed once, on first use. findPackagesById skips directories with these names, and
     * validatePackage marks them as bundled.
     */
    val bundledPackageNames: Set<String> by lazy {
        assets.list("mods").orEmpty().toSet()
    }
    /**
     * Higher version wins. Ties are broken by hash and then by canonical path, so maxWith picks
     * the same package whatever order listFiles returns.
     */
    val packageComparator = Comparator<InstalledMod> { a, b ->
        VersionComparator.compareVersions(a.manifest.version, b.manifest.version)
    }.thenBy { it.packageSha256 }.thenBy { it.packageDirectory.canonicalPath }

    /**
     * A directory whose manifest is missing or does not parse is skipped, because runCatching
     * turns the failure into false. The result is in listFiles order, not sorted.
     */
    fun findPackagesById(modId: String): ArrayList<File> =
        (packagesDir.listFiles().orEmpty()).filterTo(ArrayList()) { candidate ->
            candidate.isDirectory && candidate.name !in bundledPackageNames &&
                runCatching {
                    ModManifestParser.parse(File(candidate, "manifest.json").readText()).id == modId
                }.getOrDefault(false)
        }

    private fun validateJavaArchive(jar: File, modId: String) {
        ZipFile(jar).use { archive ->
            val entries = Collections.list(archive.entries())
            // The range starts at 1, so an empty archive also fails.
            require(entries.size in 1..4096) { "$modId: Java archive has too many entries" }
            // Two entries both named classes.dex give a name set of size 1 against 2 entries, so
            // the check fails.
            require(entries.mapTo(HashSet(), ZipEntry::getName).size == entries.size) {
                "$modId: Java archive repeats an entry name"
            }
            var expanded = 0L
            var dexFiles = 0
            entries.forEach { entry ->
                val name = entry.name
                // Splitting "a/../b" gives [a, .., b], so any ".." segment is caught, not only a
                // leading one.
                require(!name.startsWith('/') && name.split('/').none { it == ".." }) {
                    "$modId: Java archive contains an unsafe entry path"
                }
                // ZipEntry.size is -1 when the size is unknown, and such an entry cannot be
                // counted toward the limit.
                require(entry.size >= 0) { "$modId: Java archive entry has an unknown size" }
                // Adds up the declared uncompressed sizes. addExact throws ArithmeticException
                // instead of wrapping, and the 64 MiB limit is checked after each entry.
                expanded = Math.addExact(expanded, entry.size)
                require(expanded <= 64L * 1024L * 1024L) {
                    "$modId: Java archive expands beyond the size limit"
                }
                if (JarScanner.dexFileNamePattern.matches(name)) dexFiles++
            }
            require(dexFiles > 0 && entries.any { it.name == "classes.dex" }) {
                "$modId: mod.jar must contain classes.dex"
            }
        }
    }

    /**
     * Every failure throws, and refreshPackages records the message as a PackageProblem. The
     * checks run in order: location, file set, manifest, launcher version, id reservation, Java
     * component, settings page, native object, and only then the hash.
     */
    fun validatePackage(
        packageDir: File,
        abi: AbiDefinition,
        reviews: Map<ReviewKey, ReviewStatus>,
        packageRoot: File
    ): InstalledMod {
        // If the directory is a symbolic link, its canonical parent or name differs, so the
        // package is rejected.
        val packageCanonical = packageDir.canonicalFile
        require(
            packageCanonical.parentFile == packageRoot.canonicalFile &&
                packageCanonical.name == packageDir.name
        ) { "mod package escapes the package root" }

        // Sorting fixes the order in which the hash reads the files, so identical contents always
        // give the same digest.
        val files = packageDir.listFiles().orEmpty().sortedBy(File::getName)
        require(files.isNotEmpty() && files.all(File::isFile)) {
            "${packageDir.name}: packages may only contain root files"
        }
        // Each file also goes through the canonical comparison, so a symbolically linked file
        // resolves to another parent or name and fails.
        files.forEach { file ->
            require(
                file.name in allowedPackageFiles &&
                    file.canonicalFile.parentFile == packageCanonical &&
                    file.canonicalFile.name == file.name
            ) { "${packageDir.name}: package contains an unsupported file or symbolic link" }
        }

        val manifestFile = File(packageDir, "manifest.json")
        require(manifestFile.isFile && manifestFile.length() in 1..256L * 1024L) {
            "${packageDir.name}: missing or oversized manifest.json"
        }
        val manifest = ModManifestParser.parse(manifestFile.readText())
        val id = manifest.id
        // If the manifest's minimum is "4.4", comparing "4.3" against it gives a negative result
        // and the package is rejected.
        manifest.minLauncherVersion?.let { minimum ->
            if (VersionComparator.compareVersions("4.3", minimum) < 0) {
                throw IllegalArgumentException("${manifest.name} requires M&BTool $minimum or newer")
            }
        }
        require(!id.startsWith("builtin.")) {
            "$id: 'builtin.' is reserved for launcher-owned mods"
        }
        require(id !in reservedIds) { "$id: package uses a reserved built-in mod id" }

        val jar = File(packageDir, "mod.jar")
        // mod.jar must be present exactly when the manifest has a Java component. When it is, the
        // jar must be 1 byte to 16 MiB and pass validateJavaArchive, and JarScanner's results
        // become javaSandboxProblems.
        val javaEntries = if (manifest.javaComponent == null) {
            require(!jar.exists()) { "$id: mod.jar requires a manifest Java component" }
            emptyList()
        } else {
            require(jar.isFile && jar.length() in 1..16L * 1024L * 1024L) { "$id: missing or oversized mod.jar" }
            validateJavaArchive(jar, id)
            JarScanner.scanJar(jar, modApiClassLoader)
        }

        val settings = File(packageDir, "settings.html")
        // settings.html follows the same rule: it must exist exactly when the manifest declares a
        // settings page.
        when (manifest.settings?.page) {
            null -> require(!settings.exists()) { "$id: settings.html requires a manifest settings page" }
            else -> require(settings.isFile && settings.length() in 1..256L * 1024L) {
                "$id: missing or oversized settings.html"
            }
        }

        // abi.objectFileName names the native library for this ABI. A package without that file cannot run
        // on this device.
        val native = File(packageDir, abi.objectFileName)
        require(native.isFile && native.length() in 1..16L * 1024L * 1024L) {
            "$id: package does not support ${abi.abiName}"
        }

        // For each file, the digest takes a 4-byte big-endian name length, the UTF-8 name, an
        // 8-byte length and then the contents. The length prefixes keep the boundaries between
        // files and names unambiguous.
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32768)
        for (file in files) {
            val nameBytes = file.name.toByteArray(Charsets.UTF_8)
            digest.update(ByteBuffer.allocate(4).putInt(nameBytes.size).array())
            digest.update(nameBytes)
            digest.update(ByteBuffer.allocate(8).putLong(file.length()).array())
            file.inputStream().use { input ->
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
        }
        // Gives 64 lowercase hex characters for the 32-byte digest.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        // Any change to the package contents changes the hash, so the key is new and the status
        // goes back to UNREVIEWED until saveReview is called again.
        val status = reviews[ReviewKey(id, manifest.version, sha256)]
            ?: ReviewStatus.UNREVIEWED
        return InstalledMod(
            manifest = manifest,
            packageDirectory = packageCanonical,
            objectFile = native.canonicalFile,
            packageSha256 = sha256,
            reviewStatus = status,
            javaArchive = manifest.javaComponent?.let { jar.canonicalFile },
            javaSandboxProblems = javaEntries,
            bundled = packageDir.name in bundledPackageNames
        )
    }

    /**
     * Loads the existing registry, sets this mod's key to REVIEWED, overwriting any earlier status
     * for that key, and writes every record back. Records for other keys are kept unchanged.
     */
    @Throws(JSONException::class)
    fun saveReview(mod: InstalledMod) {
        val m = mod.manifest
        val key = ReviewKey(m.id, m.version, mod.packageSha256)
        val records = loadReviewRegistry(reviewsFile).toMutableMap().also {
            it[key] = ReviewStatus.REVIEWED
        }
        val array = JSONArray()
        records.forEach { (record, status) ->
            array.put(
                JSONObject()
                    .put("id", record.modId)
                    .put("version", record.version)
                    .put("sha256", record.sha256)
                    .put("status", status.name)
            )
        }
        // The registry is written in full to a sibling .tmp file and then renamed over
        // reviewsFile. If the write fails, reviewsFile is untouched. If the rename fails, check
        // throws IllegalStateException.
        val temporary = File("${reviewsFile.path}.tmp")
        temporary.writeText(
            JSONObject().put("schemaVersion", 1).put("records", array).toString()
        )
        check(temporary.renameTo(reviewsFile)) { "could not save the review registry" }
    }

    /**
     * Failures while installing or removing bundled packages are only logged, and validation
     * failures are collected into problems. An UnsupportedDeviceException from selectAbi is not
     * caught.
     */
    fun refreshPackages(): RepositoryScan {
        packagesDir.mkdirs()
        storageDir.mkdirs()
        // Remove retired bundled packages whose manifest still carries the retired mod id.
        retiredBundledPackages.forEach { (retiredId, retiredModId) ->
            try {
                val directory = File(packagesDir, retiredId)
                // The directory is skipped if that name is bundled again, is not a directory, or
                // resolves outside packagesDir.
                if (retiredId in bundledPackageNames || !directory.isDirectory ||
                    directory.canonicalFile.parentFile != packagesDir.canonicalFile
                ) return@forEach
                val manifestFile = File(directory, "manifest.json")
                // Deletes only when the manifest id matches the retired mod id. A package reusing
                // the directory name with another id is kept. A manifest that does not parse
                // throws and is only logged.
                val looksLikePackage = manifestFile.isFile && manifestFile.length() in 1..256L * 1024L &&
                    ModManifestParser.parse(manifestFile.readText()).id == retiredModId
                if (looksLikePackage) {
                    check(directory.deleteRecursively()) { "could not remove retired bundle $retiredId" }
                    Log.i("ModRepository", "Removed retired bundled package $retiredId")
                }
            } catch (error: Exception) {
                Log.w("ModRepository", "Could not remove retired bundled package $retiredId", error)
            }
        }
        val bundledMods = assets.list("mods").orEmpty().toList()
        for (name in bundledMods) {
            try {
                val bundledFiles = assets.list("mods/$name").orEmpty().associateWith { fileName ->
                    assets.open("mods/$name/$fileName").use { it.readBytes() }
                }
                val destination = File(packagesDir, name)
                val destinationFiles = destination.listFiles().orEmpty()
                // The package counts as up to date only when the directory holds exactly the
                // bundled file names with byte-identical contents. An extra file gets null from
                // the map, and a subdirectory fails isFile, so both force a rewrite.
                val upToDate = destinationFiles.size == bundledFiles.size &&
                    destinationFiles.all { it.isFile && bundledFiles[it.name]?.contentEquals(it.readBytes()) == true }
                if (upToDate) continue
                // The delete result is ignored. If the directory survives, mkdirs returns false
                // and the check throws, which is logged.
                destination.deleteRecursively()
                check(destination.mkdirs()) { "could not create ${destination.name}" }
                bundledFiles.forEach { (file, bytes) -> File(destination, file).writeBytes(bytes) }
                Log.i("ModRepository", "Installed bundled package $name")
            } catch (error: Exception) {
                Log.w("ModRepository", "Could not install bundled package $name", error)
            }
        }
        // The ABI is chosen once, so every package is checked against the same objectFileName.
        val abi = selectAbi()
        val reviews = loadReviewRegistry(reviewsFile)
        val problems = mutableListOf<PackageProblem>()
        val installed = packagesDir.listFiles()
            .orEmpty()
            // The `_module` directory is left out of the package scan.
            .filter { it.isDirectory && it.name != "_module" }
            .sortedBy(File::getName)
            .mapNotNull { packageDir ->
                try {
                    // packagesDir serves as the root, so validatePackage rejects any entry that
                    // resolves outside it.
                    validatePackage(packageDir, abi, reviews, packagesDir)
                } catch (error: Exception) {
                    problems += PackageProblem(packageDir.name, error.message ?: error.javaClass.simpleName)
                    null
                }
            }
        // Only one package per id is returned. The others stay on disk without being reported as
        // problems.
        val activeModules = installed.groupBy { it.manifest.id }
            .map { (_, versions) -> versions.maxWith(packageComparator) }
        return RepositoryScan(activeModules, problems)
    }

    companion object {
        /**
         * The key is the directory name. The value is the mod id its manifest must carry for the
         * directory to be deleted.
         */
        val retiredBundledPackages = mapOf("windmills" to "dorvaza.windmills")
        /**
         * The only names allowed at a package root. validatePackage rejects any other name, and
         * extractArchive copies only these.
         */
        val allowedPackageFiles = setOf(
            "manifest.json", "mod.armv7.o", "mod.arm64.o", "mod.jar", "settings.html"
        )

        @JvmStatic
        fun copyLimited(input: InputStream, output: FileOutputStream, max: Long) {
            val buffer = ByteArray(65536)
            var copied = 0L
            while (true) {
                val count = input.read(buffer)
                if (count < 0) return
                copied += count
                require(copied <= max) { "the file is too large" }
                output.write(buffer, 0, count)
            }
        }

        @JvmStatic
        fun selectAbi(): AbiDefinition {
            // The process's bitness decides which ABI list it can load native code from.
            val supported = if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS
            else Build.SUPPORTED_32_BIT_ABIS
            // The first listed ABI that has an AbiDefinition wins. The return leaves selectAbi
            // directly, because forEach is inline.
            supported.forEach { abi -> AbiDefinition.all.firstOrNull { it.abiName == abi }?.let { return it } }
            val expected = if (Process.is64Bit()) AbiDefinition.ARM64 else AbiDefinition.ARMV7
            val other = if (expected == AbiDefinition.ARM64) AbiDefinition.ARMV7 else AbiDefinition.ARM64
            // If the device supports the other bitness, the message points to the other build.
            // Otherwise the architecture is reported as unsupported.
            if (other.abiName in Build.SUPPORTED_ABIS) {
                throw UnsupportedDeviceException(
                    "This ${expected.label} version does not run on your device. " +
                        "Use the ${other.label} version."
                )
            }
            throw UnsupportedDeviceException(
                "Your device architecture (${Build.SUPPORTED_ABIS.joinToString()}) " +
                    "is not supported."
            )
        }

        /**
         * Counts slashes, so "manifest.json" has depth 0 and "pkg/manifest.json" has depth 1.
         */
        private fun ZipEntry.depth(): Int = name.count { it == '/' }

        @JvmStatic
        fun extractArchive(file: File, destination: File) {
            // Only ZipException is mapped to IllegalArgumentException. Other I/O errors propagate
            // unchanged.
            val zip = try { ZipFile(file) } catch (_: ZipException) {
                throw IllegalArgumentException("the file is not a .zip archive")
            }
            zip.use { archive ->
                val entries = Collections.list(archive.entries()).filterNot(ZipEntry::isDirectory)
                val manifestEntries = entries.filter {
                    it.name == "manifest.json" || it.name.endsWith("/manifest.json")
                }
                // Given "a/manifest.json" and "a/b/manifest.json", only the first is kept. Two
                // manifests at depth 1 in "a/" and "b/" fail. With no manifest, shallowest is
                // null, no depth matches, and the list is empty.
                val shallowest = manifestEntries.minOfOrNull { it.depth() }
                val manifestRoots = manifestEntries.filter { it.depth() == shallowest }
                require(manifestRoots.size == 1) {
                    if (manifestRoots.isEmpty()) "the file holds no mod package (manifest.json)"
                    else "the file holds more than one mod package"
                }
                // "a/manifest.json" gives the prefix "a/", and a root manifest gives "".
                val prefix = manifestRoots.single().name.removeSuffix("manifest.json")
                // Only direct children of the prefix whose remaining name is allowed are copied.
                // "a/x/mod.jar" leaves "x/mod.jar", which is not in the set.
                val selected = entries.filter {
                    it.name.startsWith(prefix) && it.name.removePrefix(prefix) in allowedPackageFiles
                }
                selected.forEach { entry ->
                    val output = File(destination, entry.name.removePrefix(prefix))
                    output.outputStream().use { out ->
                        archive.getInputStream(entry).use { input ->
                            copyLimited(input, out, 16L * 1024L * 1024L)
                        }
                    }
                }
            }
        }
    }
}
