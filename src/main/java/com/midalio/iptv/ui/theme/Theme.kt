/*
 * Wraps the content in a Material 3 theme with a dark color scheme built from the palette and the
 * default typography.
 */
package com.midalio.iptv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Color roles not set here keep darkColorScheme's default values.
 */
private val FazaColors = darkColorScheme(
    primary = FazaYellow,
    onPrimary = FazaDark,
    secondary = FazaYellowDim,
    background = FazaDark,
    onBackground = FazaText,
    surface = FazaSurface,
    onSurface = FazaText,
    surfaceVariant = FazaSurface2,
    onSurfaceVariant = FazaTextDim,
    error = FazaRed,
)

private val FazaTypography = Typography()

@Composable
fun MidaLioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FazaColors, typography = FazaTypography, content = content)
}
