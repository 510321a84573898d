/*
 * Decodes a protocol buffer message eagerly: the constructor walks the whole buffer, splits each
 * key into a field number (key ushr 3) and a wire type (key and 7), and appends each value to
 * fields in arrival order. Varints and fixed32/fixed64 values become Long, length-delimited values
 * stay ByteArray, and nested messages are parsed only when getMessages asks for them. Getters take
 * the first value and fall back to 0 or an empty array when it is absent or of another type.
 */
package com.telbeno.mbwarband.game

import java.util.ArrayList
import kotlin.jvm.internal.Ref

/** Just enough of the protocol buffer wire format to read varint, fixed and length-delimited fields. */
class ProtoMessage(bytes: ByteArray) {
    val fields = hashMapOf<Int, ArrayList<Any>>()

    init {
        val pos = Ref.IntRef()
        while (pos.element < bytes.size) {
            val key = readVarint(pos, bytes)
            val value: Any = when ((key and 7L).toInt()) {
                0 -> readVarint(pos, bytes)
                // Fixed fields are little-endian.
                1 -> readBytes(bytes, pos, 8).reversedArray().readLongBE(0, 8)
                2 -> readBytes(bytes, pos, readVarint(pos, bytes).toInt())
                5 -> readBytes(bytes, pos, 4).reversedArray().readLongBE(0, 4)
                else -> throw IllegalArgumentException("unsupported wire type")
            }
            fields.getOrPut((key ushr 3).toInt()) { ArrayList(1) }.add(value)
        }
    }

    fun getString(fieldNumber: Int) = String(getBytes(fieldNumber))

    fun getMessages(fieldNumber: Int) = fields[fieldNumber].orEmpty()
        .filterIsInstance<ByteArray>()
        .map { ProtoMessage(it) }

    fun getBytes(fieldNumber: Int) = fields[fieldNumber]?.firstOrNull() as? ByteArray ?: ByteArray(0)

    fun getLong(fieldNumber: Int) = fields[fieldNumber]?.firstOrNull() as? Long ?: 0L

    companion object {
        @JvmStatic
        fun readVarint(pos: Ref.IntRef, bytes: ByteArray): Long {
            var result = 0L
            var shift = 0
            while (pos.element < bytes.size && shift < 64) {
                val byte = bytes[pos.element++].toInt()
                result = result or ((byte and 0x7f).toLong() shl shift)
                if ((byte and 0x80) == 0) return result
                shift += 7
            }
            throw IllegalArgumentException("truncated varint")
        }

        @JvmStatic
        fun readBytes(bytes: ByteArray, pos: Ref.IntRef, count: Int): ByteArray {
            // A length beyond the remaining bytes, or a negative one from an oversized varint cast
            // to Int, fails this check.
            require(count >= 0 && count <= bytes.size - pos.element) { "truncated field" }
            return bytes.copyOfRange(pos.element, pos.element + count).also { pos.element += count }
        }
    }
}
