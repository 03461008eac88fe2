/*
 * Wraps content in MaterialTheme with a dark colour scheme built from Color.kt. Material
 * components inside the theme therefore pick up these colours without passing them on each call.
 */
package com.melsavo.zerofill.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Only the listed roles are overridden, and every other role keeps darkColorScheme's default.
 */
private val ZeroFillColorScheme = darkColorScheme(
    primary = CyanNeon,
    onPrimary = NavyDark,
    secondary = SuccessGreen,
    background = NavyDark,
    onBackground = TextWhite,
    surface = Navy,
    onSurface = TextWhite,
    onSurfaceVariant = TextGray,
)

/** The app's dark Material3 theme, built from the ZeroFill colours. */
@Composable
fun ZeroFillTheme(content: @Composable () -> Unit) {
    // Typography and shapes are not passed, so the Material3 defaults apply.
    MaterialTheme(colorScheme = ZeroFillColorScheme, content = content)
}
