package com.telbeno.mbwarband.game

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader

/**
 * Sets a radial-gradient shader derived from the paint's color, scaled and
 * moved to the given circle. The gradient is cached per color.
 */
class ShadowPainter {
    private var gradient: Shader? = null
    private var tintedBy = 0
    private val matrix = Matrix()

    fun draw(paint: Paint, cx: Float, cy: Float, radius: Float) {
        // Alpha is forced opaque, so colors differing only in alpha share one cached gradient.
        val tint = paint.color or 0xff000000.toInt()
        val g: Shader = if (gradient == null || tint != tintedBy) {
            RadialGradient(0f, -0.35f, 1.35f,
                blendColors(0.30f, tint, 0xffffffff.toInt()),
                blendColors(0.18f, tint, 0xff000000.toInt()),
                Shader.TileMode.CLAMP).also { gradient = it; tintedBy = tint }
        } else requireNotNull(gradient)
        // Scale before translate. Radius 20 at (100,100) puts the gradient centre at (100,93) with
        // radius 27.
        matrix.setScale(radius, radius)
        matrix.postTranslate(cx, cy)
        g.setLocalMatrix(matrix)
        paint.shader = g
    }
}
