/*
 * Builds one fixed light Material 3 color scheme from four public colors plus inline values, and
 * exposes it through a composable wrapper. Content passed to MomoTheme reads these colors from
 * MaterialTheme.
 */
package com.valvitix.valvitix.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val MomoBlue = Color(0xFF4F8DF7)
val MomoBlueDark = Color(0xFF245EBA)
val MomoGreen = Color(0xFF08AD6B)
val MomoBackground = Color(0xFFF7FAFF)

/**
 * Kept private so callers reach it only through MomoTheme, and any role not set here keeps the
 * lightColorScheme default.
 */
private val colors: ColorScheme = lightColorScheme(
    primary = MomoBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9E7FF),
    onPrimaryContainer = Color(0xFF0B376F),
    secondary = MomoGreen,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFC4F3DC),
    onSecondaryContainer = Color(0xFF004D2B),
    background = MomoBackground,
    surface = Color.White,
    error = Color(0xFFBA1A1A)
)

@Composable
fun MomoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
