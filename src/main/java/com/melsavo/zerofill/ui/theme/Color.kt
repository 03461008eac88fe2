/*
 * Holds the fixed colours that Theme.kt maps into the Material scheme and that screens also use
 * directly by name.
 */
package com.melsavo.zerofill.ui.theme

import androidx.compose.ui.graphics.Color

val Navy = Color(0xFF102A43)
val NavyDark = Color(0xFF0A1929)
val NavyLight = Color(0xFF1B3A5C)
val CyanNeon = Color(0xFF00E5FF)
val TextWhite = Color(0xFFF5F7FA)
val TextGray = Color(0xFF9FB3C8)
val SuccessGreen = Color(0xFF00E676)
