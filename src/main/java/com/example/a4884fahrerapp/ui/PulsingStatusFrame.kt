/*
 * Draws a pulsing rounded-rectangle frame over the whole available area, in the driver status
 * color mixed with a quarter of the theme's primary color. An infinite transition swings a scale
 * factor that widens and narrows a core stroke. A stack of wider, fainter strokes around the core
 * forms a glow. Display-cutout and safe-drawing insets are read before drawing, so that a band at
 * the top, between the side insets and as tall as the cutout, can be erased from the finished
 * frame.
 */
package com.example.a4884fahrerapp.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.example.a4884fahrerapp.feature.home.DriverStatus
import com.example.a4884fahrerapp.feature.home.color

@Composable
fun PulsingStatusFrame(
    status: DriverStatus,
    modifier: Modifier = Modifier,
    cornerRadiusDp: Float = 14f,
    baseThicknessDp: Float = 3f,
    outerGlowDp: Float = 32f,
    layers: Int = 6,
    speedMs: Int = 1400,
    amplitude: Float = 0.15f,
    enabled: Boolean = true
) {
    // When disabled, the function returns before the transition is created, so it draws nothing
    // and runs no animation.
    if (!enabled) return
    val accent = MaterialTheme.colorScheme.primary
    // This is a per-channel mix at a ratio of 0.25. For example, a red channel of 1.0 in the
    // status color and 0.0 in the primary color gives 0.75.
    val base = blendWith(status.color(), accent, 0.25f)
    val dark = isSystemInDarkTheme()
    val coreAlpha = if (dark) 0.95f else 0.90f
    val glowMaxA = if (dark) 0.30f else 0.24f
    val transition = rememberInfiniteTransition(label = "pulse")
    // With the defaults, t eases from 0.85 to 1.15 over 1400 ms and then back, repeating forever.
    val t by transition.animateFloat(
        initialValue = 1f - amplitude,
        targetValue = 1f + amplitude,
        animationSpec = infiniteRepeatable(
            animation = tween(speedMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ), label = "pulseValue"
    )

    val density = LocalDensity.current
    val layoutDir = LocalLayoutDirection.current
    // Top center cutout height (keine Pille) – nur blockieren bis Cutout-Höhe
    val topCutoutHeightPx = with(density) { WindowInsets.displayCutout.asPaddingValues(density).calculateTopPadding().toPx() }
    // The start and end safe-drawing paddings, in pixels, set the left and right edges of the band
    // that is cleared at the top.
    val safeInsets = WindowInsets.safeDrawing
    val safePadding = safeInsets.asPaddingValues(density)
    val safeLeftPx = with(density) { safePadding.calculateStartPadding(layoutDir).toPx() }
    val safeRightPx = with(density) { safePadding.calculateEndPadding(layoutDir).toPx() }

    Canvas(modifier = modifier.fillMaxSize()) {
        val r = cornerRadiusDp.dp.toPx()
        // The core width is the base thickness scaled by t. With a base of 3 dp, it moves between
        // 2.55 dp and 3.45 dp.
        val core = (t * baseThicknessDp).dp.toPx()
        fun rgba(c: Color, a: Float) = c.copy(alpha = a)
        drawRoundRect(
            color = rgba(base, coreAlpha),
            cornerRadius = CornerRadius(r, r),
            style = Stroke(width = core)
        )
        val glow = outerGlowDp.dp.toPx()
        // Each layer adds a share of the glow width and loses a share of the alpha. With 6 layers
        // in dark mode, i = 3 gives width core + 16 dp and alpha 0.15. If layers is zero or less,
        // no glow is drawn.
        for (i in 1..layers) {
            val frac = i / layers.toFloat()
            val w = core + frac * glow
            val a = glowMaxA * (1f - frac)
            drawRoundRect(
                color = rgba(base, a),
                cornerRadius = CornerRadius(r, r),
                style = Stroke(width = w.coerceAtLeast(core))
            )
        }
        // Center cutout: Rechteck oben mittig freilassen falls Höhe > 0
        if (topCutoutHeightPx > 0f) {
            // BlendMode.Clear erases the frame pixels already drawn inside this rectangle,
            // whatever the color argument is. This keeps the area at the cutout empty.
            drawRect(
                color = Color.Transparent,
                topLeft = Offset(safeLeftPx, 0f),
                size = Size(size.width - safeLeftPx - safeRightPx, topCutoutHeightPx),
                blendMode = BlendMode.Clear
            )
        }
    }
}

/**
 * Interpolates each channel, including alpha, linearly. The ratio is clamped to 0..1, so 0 returns
 * the base color's channels and 1 returns the other color's channels.
 */
private fun blendWith(base: Color, other: Color, ratio: Float): Color {
    val clamped = ratio.coerceIn(0f,1f)
    return Color(
        red = base.red * (1 - clamped) + other.red * clamped,
        green = base.green * (1 - clamped) + other.green * clamped,
        blue = base.blue * (1 - clamped) + other.blue * clamped,
        alpha = base.alpha * (1 - clamped) + other.alpha * clamped
    )
}
