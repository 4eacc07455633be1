/*
 * Builds a light and a dark Material 3 color scheme from the shared palette, and provides a
 * composable wrapper that picks one and installs it together with the app typography. Screens wrap
 * their content in FaceDoctorTheme, and the composables inside then read these colors through
 * MaterialTheme.
 */
package com.example.facedoctor.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only a few roles are set here; any role not named, such as secondary, keeps the darkColorScheme
 * default value.
 */
private val DarkColorScheme = darkColorScheme(
    primary = SageSurface,
    onPrimary = ForestPrimaryDark,
    primaryContainer = ForestPrimary,
    onPrimaryContainer = Color.White,
    background = Color(0xFF121813),
    onBackground = Color(0xFFE8F5E9),
    surface = Color(0xFF1A221C),
    onSurface = Color(0xFFE8F5E9),
    outline = Color(0xFF2C382F),
)

private val LightColorScheme = lightColorScheme(
    primary = ForestPrimary,
    onPrimary = Color.White,
    primaryContainer = SageSurfaceLight,
    onPrimaryContainer = ForestPrimaryDark,
    secondary = ForestPrimaryLight,
    onSecondary = Color.White,
    secondaryContainer = SageSurface,
    onSecondaryContainer = ForestPrimary,
    background = BackgroundPorcelain,
    onBackground = TextPrimary,
    surface = CardSurface,
    onSurface = TextPrimary,
    surfaceVariant = SageSurfaceLight,
    onSurfaceVariant = TextSecondary,
    outline = CardBorder,
)

@Composable
fun FaceDoctorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The default argument follows the system setting, so a dark system gives the dark scheme,
    // while passing false always forces the light one.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
