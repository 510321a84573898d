/*
 * Holds small stateless helpers for hashing and string building; each hashCombine variant adds b
 * to the argument's hashCode and multiplies by c.
 */
package app.diagnostics

import app.bridge.ModLocalization

import java.util.Locale

object StringHelper {
    @JvmStatic
    fun hashCombineInt(a: Int, b: Int, c: Int): Int {
        // For Int the hash is the value itself, so (5 + 1) * 31 gives 186, and overflow wraps
        // silently.
        return (a.hashCode() + b) * c
    }

    fun hashCombineString(a: String, b: Int, c: Int): Int {
        return (a.hashCode() + b) * c
    }

    fun hashCombineList(a: List<*>, b: Int, c: Int): Int {
        return (a.hashCode() + b) * c
    }

    @JvmStatic
    fun hashCombineBoolean(a: Boolean, b: Int, c: Int): Int {
        return (a.hashCode() + b) * c
    }

    fun createEntry(a: String, b: String, c: String) = ModLocalization(a, b) to c

    fun joinWithNumbers(a: Int, b: Int, c: String, d: String): String {
        // The order is c, a, d, b, so (1, 2, "(", ",") gives "(1,2".
        return c + a + d + b
    }

    @JvmStatic
    fun concat(a: String, b: String): String {
        return a + b
    }

    fun concatThree(a: String, b: String, c: String): String {
        return a + b + c
    }

    fun appendBoth(a: StringBuilder, b: String, c: String): String {
        // Changes the caller's builder and also returns its full text.
        a.append(b)
        a.append(c)
        return a.toString()
    }

    fun toLowerLocalized(a: Locale, b: String, c: String, d: Locale, e: String): String {
        // Only c and d are used, and the other arguments are ignored.
        return c.lowercase(d)
    }

    fun appendString(a: String, b: String): String {
        return a + b
    }

    @JvmStatic
    fun concatAll(a: String, b: String, c: String): String {
        return a + b + c
    }
}
