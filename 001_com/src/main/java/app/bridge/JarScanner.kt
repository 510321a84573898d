/*
 * Screens a jar's Dex code against PlatformClassFilter and returns readable issue strings. All
 * matching Dex entries are parsed first and their classes are merged into one name map. Classes,
 * used types and member references are then checked against that map in turn. Issues go into an
 * insertion-ordered set, so repeats collapse and only the first six are returned.
 */
package app.bridge

import java.io.File
import java.util.zip.ZipFile

object JarScanner {
    val supportedDexVersions = setOf("035", "037", "038", "039")
    /**
     * Matches classes.dex, classes2.dex, classes10.dex and so on, but not classes1.dex or
     * classes01.dex.
     */
    val dexFileNamePattern = Regex("classes(?:[2-9]|[1-9][0-9]+)?\\.dex")

    fun scanJar(jarFile: File, parent: ClassLoader): List<String> {
        val issues = linkedSetOf<String>()
        val dexFiles = try {
            ZipFile(jarFile).use { zip ->
                zip.entries().asSequence()
                    .filter { dexFileNamePattern.matches(it.name) }
                    .map { zip.getInputStream(it).use { input -> input.readBytes() } }
                    .toList()
            }.map { DexFile(it) }
        } catch (e: Exception) {
            // A failure while opening the zip or parsing any Dex stops the scan with this single
            // issue.
            return listOf("unreadable Dex (${e.message ?: e.javaClass.simpleName})")
        }
        // When two Dex files define the same class name, associateBy keeps the later definition.
        val classes = dexFiles.flatMap { it.classDefs }.associateBy { it.className }
        dexFiles.forEach { issues += it.problems }

        classes.values.forEach { classDef ->
            if (classDef.hasNativeMethods) issues += "declares native methods (${classDef.className})"
            // A class name that the parent loader can already resolve is reported as a
            // redefinition.
            if (runCatching { parent.loadClass(classDef.className) }.isSuccess) {
                issues += "redefines platform class ${classDef.className}"
            }
            classDef.supertypes
                .filter { it !in classes && !PlatformClassFilter.isPlatformClass(it) }
                .forEach { issues += "extends $it" }
        }
        dexFiles.flatMap { it.usedClasses }.toSet()
            .filter { it !in classes && !PlatformClassFilter.isAllowed(it) }
            .forEach { issues += "uses $it" }
        dexFiles.flatMap { it.memberRefs }.toSet().forEach { reference ->
            if (reference.owner !in classes) {
                if (PlatformClassFilter.isAllowed(reference.owner)) {
                    // Owners that fail isAllowed are already reported by the uses check above. An
                    // allowedMembers entry matches by name alone, so every overload passes;
                    // without an entry, any non-sensitive member of a platform class is accepted.
                    val accepted = reference.owner !in PlatformClassFilter.contextClasses &&
                        (
                            PlatformClassFilter.allowedMembers[reference.owner]
                                ?.contains(reference.name)
                                ?: (PlatformClassFilter.isPlatformClass(reference.owner) && reference.name !in PlatformClassFilter.sensitiveMethods)
                            )
                    if (!accepted) issues += "calls ${reference.owner}.${reference.name}"
                }
                return@forEach
            }
            // Walk the mod's own class hierarchy looking for a declaration of the member
            val seen = hashSetOf<String>()
            // Breadth-first search over supertypes defined in the jar; supertypes outside it are
            // skipped, and seen stops cycles.
            val queue = ArrayDeque(listOf(reference.owner))
            var declared = false
            while (queue.isNotEmpty()) {
                val owner = classes[queue.removeFirst()] ?: continue
                if (!seen.add(owner.className)) continue
                if (reference.signature in owner.declared) {
                    declared = true
                    break
                }
                queue.addAll(owner.supertypes)
            }
            // A sensitive name is flagged only when no jar class in the chain declares it, for
            // example when the call reaches a method inherited from a platform supertype.
            if (!declared && reference.name in PlatformClassFilter.sensitiveMethods) {
                issues += "calls ${reference.owner}.${reference.name}"
            }
        }
        return issues.take(6)
    }
}
