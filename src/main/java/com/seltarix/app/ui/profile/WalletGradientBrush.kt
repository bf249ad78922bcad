/*
 * Paints a two-color linear gradient from the top-left corner, along an angle given in degrees.
 */
package com.seltarix.app.ui.profile

import android.graphics.Shader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush

import kotlin.math.cos
import kotlin.math.sin

/** 钱包卡渐变。 */
internal class WalletGradientBrush(
    private val angle: Double,
    private val startColor: Color,
    private val endColor: Color
) : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        val rad = Math.toRadians(angle)
        // Angle 0 points up and angles grow clockwise, because y runs downward on screen, so 90
        // gives direction (1, 0).
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        // The endpoint is the far corner projected onto the direction. For 90 degrees on a 200x100
        // size, (1, 0) * 200 gives (200, 0).
        val end = Offset(dx, dy) * (size.width * dx + size.height * dy)
        return LinearGradientShader(
            from = Offset.Zero,
            to = end,
            colors = listOf(startColor, endColor)
        )
    }
}
