/*
 * Compares the selected strings one character at a time, ignoring case, but reads each pair of
 * digit runs as whole numbers. So "a2" sorts before "a10": the 'a's match, then the runs "2" and
 * "10" differ in length, 1 against 2.
 */
package com.telbeno.mbwarband.game

/** Orders by the selected name without regard to case, runs of digits by their value ("a2" before "a10"). */
class NaturalCaseInsensitiveComparator<T>(private val selector: (T) -> String) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val left = selector(a)
        val right = selector(b)
        var i = 0
        var j = 0
        while (i < left.length && j < right.length) {
            if (left[i].isDigit() && right[j].isDigit()) {
                var endLeft = i
                while (endLeft < left.length && left[endLeft].isDigit()) endLeft++
                var endRight = j
                while (endRight < right.length && right[endRight].isDigit()) endRight++
                val x = left.substring(i, endLeft).trimStart('0')
                val y = right.substring(j, endRight).trimStart('0')
                val order = if (x.length != y.length) x.length - y.length else x.compareTo(y)
                if (order != 0) return order
                i = endLeft
                j = endRight
            } else {
                val order = left[i].lowercaseChar().compareTo(right[j].lowercaseChar())
                if (order != 0) return order
                i++
                j++
            }
        }
        // When one side runs out, the shorter remainder comes first, so "file" sorts before
        // "file2".
        return (left.length - i) - (right.length - j)
    }
}
