/*
 * Turns SVG path data into an Android Path by splitting it into command letters and numbers, then
 * walking those tokens with a current command that repeats until a new letter appears. Relative
 * commands add the current point, and Z returns it to the subpath start.
 */
package com.telbeno.mbwarband.game

import android.graphics.Path

/** Builds a Path from SVG path data (M, L, H, V, Q, C, Z, absolute and relative). */
object SvgPathParser {
    /**
     * Commas and whitespace match nothing, so they act only as separators.
     */
    private val token = Regex("[MmLlHhVvQqCcZz]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

    fun parse(data: String): Path {
        val path = Path()
        val tokens = token.findAll(data).map { it.value }.toList()
        var i = 0
        var command = ' '
        var x = 0f
        var y = 0f
        var startX = 0f
        var startY = 0f
        // Each call consumes one token, so a command missing coordinates throws.
        fun number(): Float = tokens[i++].toFloat()
        while (i < tokens.size) {
            // With no new letter, the previous command repeats; "L1 2 3 4" draws two lines.
            if (tokens[i][0].isLetter()) command = tokens[i++][0]
            val relative = command.isLowerCase()
            // These offsets are taken once per segment, so every point of a relative curve is
            // measured from the segment's start.
            val dx = if (relative) x else 0f
            val dy = if (relative) y else 0f
            when (command.uppercaseChar()) {
                'M' -> {
                    x = number() + dx; y = number() + dy
                    path.moveTo(x, y)
                    startX = x; startY = y
                    // Further pairs after a move are lines.
                    command = if (relative) 'l' else 'L'
                }
                'L' -> { x = number() + dx; y = number() + dy; path.lineTo(x, y) }
                'H' -> { x = number() + dx; path.lineTo(x, y) }
                'V' -> { y = number() + dy; path.lineTo(x, y) }
                'Q' -> {
                    val x1 = number() + dx; val y1 = number() + dy
                    x = number() + dx; y = number() + dy
                    path.quadTo(x1, y1, x, y)
                }
                'C' -> {
                    val x1 = number() + dx; val y1 = number() + dy
                    val x2 = number() + dx; val y2 = number() + dy
                    x = number() + dx; y = number() + dy
                    path.cubicTo(x1, y1, x2, y2, x, y)
                }
                'Z' -> { path.close(); x = startX; y = startY; command = ' ' }
                else -> throw IllegalArgumentException("unsupported path command '$command'")
            }
        }
        return path
    }
}

fun String.toPath(): Path = SvgPathParser.parse(this)
