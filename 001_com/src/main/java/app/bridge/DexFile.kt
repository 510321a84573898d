/*
 * Parses a Dex image entirely in the constructor, reading the header's id tables in dependency
 * order: strings, type descriptors, protos, field ids, method ids, class definitions, then the map
 * list. Each later table resolves indices into the lists built before it, so the order of these
 * steps cannot change. The results are plain lists for JarScanner: referenced class names,
 * distinct member references, per-class summaries and problem strings. Failed header or size
 * checks throw IllegalArgumentException from require.
 */
package app.bridge

import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DexFile(bytes: ByteArray) {
    val buffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    val problems = ArrayList<String>()
    val usedClasses: List<String>
    val memberRefs: List<MemberRef>
    val classDefs: List<ClassDef>

    init {
        // The eight-byte magic must be "dex\n", then a three-digit version found in
        // JarScanner.supportedDexVersions, then NUL; a header reading "dex\n039" plus NUL passes,
        // while "dex\n040" plus NUL fails.
        val version = bytes.decodeToString(0, 8)
        require(
            version.startsWith("dex\n") &&
                version.substring(4, 7) in JarScanner.supportedDexVersions &&
                version[7] == '\u0000'
        ) { "unsupported Dex version" }
        // The header's endian tag at offset 40 must read back as this constant under little-endian
        // order, so a byte-swapped file is rejected here.
        require(buffer.getInt(40) == 0x12345678) { "unsupported Dex byte order" }

        // string_data_item: ULEB128 length followed by NUL-terminated MUTF-8 bytes
        val strings = readTable(56) { offset ->
            val position = intArrayOf(buffer.getInt(offset))
            // Skips the UTF-16 length prefix; the end of the string is found by scanning for the
            // NUL byte instead.
            readUleb128(position)
            var end = position[0]
            while (buffer.get(end) != 0.toByte()) end++
            String(buffer.array(), position[0], end - position[0], Charsets.UTF_8)
        }
        // Type ids are indices into the string table, giving descriptors such as "I" or
        // "Ljava/lang/String;".
        val typeDescriptors = readTable(64) { offset -> strings[buffer.getInt(offset)] }
        // Every class-valued descriptor, arrays of classes included, becomes a used class name;
        // primitives and primitive arrays drop out.
        usedClasses = typeDescriptors.mapNotNull(::descriptorToClassName)
        val protos = readTable(72) { offset ->
            readTypeIndices(buffer.getInt(offset + 8)).joinToString("", "(", ")") { typeDescriptors[it] } +
                typeDescriptors[buffer.getInt(offset + 4)]
        }
        // Field ids store the owner type as u16 at +0, the field type as u16 at +2 and the name
        // string at +4, so signatures look like "count:I".
        val fieldRefs = readTable(80) { offset ->
            val owner = typeDescriptors[readUint16(offset)]
            val name = strings[buffer.getInt(offset + 4)]
            MemberRef(
                descriptorToClassName(owner) ?: owner,
                name,
                name + ":" + typeDescriptors[readUint16(offset + 2)],
            )
        }
        // Method ids use the same layout with a proto index at +2, so signatures look like
        // "run()V" and overloads stay distinct.
        val methodRefs = readTable(88) { offset ->
            val owner = typeDescriptors[readUint16(offset)]
            val name = strings[buffer.getInt(offset + 4)]
            MemberRef(
                descriptorToClassName(owner) ?: owner,
                name,
                name + protos[readUint16(offset + 2)],
            )
        }
        // MemberRef is a data class, so distinct drops repeats with equal owner, name and
        // signature.
        memberRefs = (fieldRefs + methodRefs).distinct()
        classDefs = readTable(96) { offset ->
            val supertypes = ArrayList<String>()
            // A class with no superclass stores an all-ones index, which getInt returns as -1;
            // getOrNull then yields null and nothing is added.
            typeDescriptors.getOrNull(buffer.getInt(offset + 8))?.let(::descriptorToClassName)?.let(supertypes::add)
            // Interface types follow the superclass; any non-class descriptor is dropped.
            readTypeIndices(buffer.getInt(offset + 12)).mapNotNullTo(supertypes) { descriptorToClassName(typeDescriptors[it]) }
            val declared = mutableSetOf<String>()
            var hasNativeMethods = false
            // class_data_item: four ULEB128 counts, then delta-encoded field and method indices
            val classDataOffset = buffer.getInt(offset + 24)
            if (classDataOffset != 0) {
                val position = intArrayOf(classDataOffset)
                val staticFields = readUleb128(position)
                val instanceFields = readUleb128(position)
                val directMethods = readUleb128(position)
                val virtualMethods = readUleb128(position)
                // Both field lists come before the method lists, and the index delta restarts at
                // zero for each list, so diffs 3 then 2 give field indices 3 and 5.
                for (count in intArrayOf(staticFields, instanceFields)) {
                    var index = 0
                    repeat(count) {
                        index += readUleb128(position)
                        // Field access flags are read only to advance past them.
                        readUleb128(position)
                        declared += fieldRefs[index].signature
                    }
                }
                for (count in intArrayOf(directMethods, virtualMethods)) {
                    var index = 0
                    repeat(count) {
                        index += readUleb128(position)
                        val access = readUleb128(position)
                        // The method's code offset is skipped; only the index and access flags
                        // matter here.
                        readUleb128(position)
                        declared += methodRefs[index].signature
                        // Dex ACC_NATIVE uses the same 0x100 bit as Modifier.NATIVE, so a single
                        // native method flags the whole class.
                        if (access and Modifier.NATIVE != 0) hasNativeMethods = true
                    }
                }
            }
            ClassDef(
                descriptorToClassName(typeDescriptors[buffer.getInt(offset)])!!,
                supertypes,
                declared,
                hasNativeMethods,
            )
        }

        // map_list entries: type 0x0007 is call sites, 0x0008 is method handles
        val mapListOffset = buffer.getInt(52)
        val mapListSize = buffer.getInt(mapListOffset)
        // The bound is computed in Long so that a huge entry count cannot wrap around before the
        // reads below.
        require(
            mapListSize >= 0 &&
                mapListOffset + 4L + mapListSize * 12L <= buffer.capacity()
        ) { "invalid Dex table" }
        val mapItems = (0 until mapListSize).map { index ->
            val entry = mapListOffset + 4 + index * 12
            // Each 12-byte map entry holds the item type as u16 at +0 and the item count as u32 at
            // +4.
            Pair(readUint16(entry), buffer.getInt(entry + 4))
        }
        // The same message is added once per matching entry; JarScanner's linked set keeps one
        // copy.
        mapItems.forEach { (type, count) -> if (count > 0 && (type == 0x07 || type == 0x08)) problems += "uses invokedynamic or method handles" }
    }

    /**
     * Reads the table size and start from the header pair at offset and offset+4, then calls read
     * with each entry's start; the stride depends on which header slot offset names.
     */
    fun <T> readTable(offset: Int, read: (Int) -> T): List<T> {
        val size = buffer.getInt(offset)
        val headerOffset = buffer.getInt(offset + 4)
        // String and type ids at 56 and 64 take 4 bytes, protos at 72 take 12, class defs at 96
        // take 32, and field and method ids at 80 and 88 fall to 8.
        val entrySize = when (offset) {
            56, 64 -> 4
            72 -> 12
            96 -> 32
            else -> 8
        }
        require(size >= 0 && headerOffset >= 0 && size.toLong() * entrySize <= buffer.capacity()) {
            "invalid Dex table"
        }
        return List(size) { index -> read(headerOffset + index * entrySize) }
    }

    /**
     * Reads a type_list of a u32 count followed by u16 type indices; offset 0 means no list, as
     * for a class without interfaces or a proto without parameters.
     */
    fun readTypeIndices(offset: Int): List<Int> =
        if (offset == 0) {
            emptyList()
        } else {
            val size = buffer.getInt(offset)
            require(size >= 0 && offset >= 0 && offset + 4L + size * 2L <= buffer.capacity()) {
                "invalid Dex table"
            }
            List(size) { index -> readUint16(offset + 4 + index * 2) }
        }

    fun readUint16(offset: Int): Int = buffer.getShort(offset).toInt() and 0xffff

    /**
     * Decodes an unsigned LEB128 at pos[0] and moves pos[0] past it, so consecutive calls read
     * consecutive values; bytes E5 8E 26 decode to 624485. A value still unfinished after five
     * bytes throws.
     */
    fun readUleb128(pos: IntArray): Int {
        var result = 0
        var shift = 0
        do {
            val value = buffer.get(pos[0]++).toInt()
            result = result or ((value and 0x7f) shl shift)
            if (value and 0x80 == 0) return result
            shift += 7
        } while (shift < 35)
        throw IllegalArgumentException("invalid Dex number")
    }

    companion object {
        /**
         * Strips array brackets, then converts an L...; descriptor into a dotted name:
         * "[[Ljava/util/Map;" gives "java.util.Map", while "I" and "[J" give null.
         */
        fun descriptorToClassName(descriptor: String): String? {
            val description = descriptor.trimStart('[')
            return if (description.startsWith('L') && description.endsWith(';')) {
                description.substring(1, description.length - 1).replace('/', '.')
            } else {
                null
            }
        }
    }
}
