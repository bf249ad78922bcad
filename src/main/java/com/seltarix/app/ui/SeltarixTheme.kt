/*
 * Builds the app's Material 3 theme and its gradient brushes. SeltarixTheme wraps content in
 * MaterialTheme with a fixed light color scheme and shapes. It then provides an outline indication
 * tinted with the scheme's primary color and a ripple configuration, so every composable inside
 * sees all four. The page brush works out its gradient from the size it is drawn at, while the
 * hero brush takes explicit dimensions.
 */
package com.seltarix.app.ui

import android.graphics.Shader
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

val seltarixPageBrush: Brush = object : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        val angle = Math.toRadians(145.0)
        // Direction is (sin, -cos), so angles run clockwise from straight up; 145 degrees gives
        // about (0.574, 0.819), pointing down and right.
        val direction = Offset(sin(angle).toFloat(), -cos(angle).toFloat())
        // Length of the gradient: the size projected onto the gradient direction.
        val projection = size.width * direction.x + size.height * direction.y
        // The gradient starts at the top-left corner; for a 100 by 200 area the projection is
        // about 221, so it ends near (127, 181).
        return LinearGradientShader(
            from = Offset.Zero,
            to = direction * projection,
            colors = listOf(Color(0xFFFDECF2), Color(0xFFFFF9FB), Color(0xFFFDF5F8)),
            colorStops = listOf(0f, 0.43f, 1f),
        )
    }
}

fun seltarixHeroBrush(width: Float, height: Float, topOffset: Float = 0f): Brush {
    val angle = Math.toRadians(160.0)
    val direction = Offset(sin(angle).toFloat(), -cos(angle).toFloat())
    // Half the projected length, so the gradient runs evenly either side of the center; for 400 by
    // 145, direction (0.342, 0.940) gives a half of about 136.5.
    val half = (width * direction.x + height * direction.y) / 2f
    // A positive topOffset moves the gradient's center up by that amount without changing its
    // length.
    val center = Offset(width / 2f, height / 2f - topOffset)
    return Brush.linearGradient(
        colors = listOf(Color(0xFFF6004C), Color(0xFFFF527D)),
        start = center - direction * half,
        end = center + direction * half,
    )
}

val seltarixHomeHeroHeight = 145.dp

private val SeltarixColors: ColorScheme = lightColorScheme(
    primary = Color(0xFFE11D48),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE4E9),
    onPrimaryContainer = Color(0xFF950B32),
    background = Color(0xFFFFF1F2),
    onBackground = Color(0xFF171717),
    surface = Color.White,
    onSurface = Color(0xFF171717),
    surfaceVariant = Color(0xFFF2F2F6),
    onSurfaceVariant = Color(0xFF6B7280),
    outline = Color(0xFF77717A),
    outlineVariant = Color(0xFFE5E7EB),
)

private val SeltarixShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
)

/**
 * Hover alpha of zero means hovering draws no state layer, while press and focus share 0.10.
 */
@OptIn(ExperimentalMaterial3Api::class)
private val SeltarixRipple = RippleConfiguration(
    rippleAlpha = RippleAlpha(
        draggedAlpha = 0.16f,
        focusedAlpha = 0.10f,
        hoveredAlpha = 0.0f,
        pressedAlpha = 0.10f,
    ),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeltarixTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = SeltarixColors,
        shapes = SeltarixShapes,
    ) {
        // Placed inside MaterialTheme so these values replace the indication and ripple settings
        // that MaterialTheme supplies to content.
        CompositionLocalProvider(
            LocalIndication provides SeltarixOutlineIndication(SeltarixColors.primary),
            LocalRippleConfiguration provides SeltarixRipple,
            content = content,
        )
    }
}
