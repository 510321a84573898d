package com.telbeno.mbwarband.game.session

/**
 * JNI surface of the native session component, which holds the served set of the tool page and
 * makes the session validity record. Its library is not part of this source.
 */
object SessionNative {
    /** The bytes of the served file at [path] (such as "/index.html"), or null when the set lacks it. */
    @JvmStatic
    external fun onHoverEvent(path: String): ByteArray?

    /** The 32-byte validity record for [bytes], or null. */
    @JvmStatic
    external fun onMeasure(bytes: ByteArray): ByteArray?
}
