package com.example.facedoctor.theme

import androidx.compose.ui.graphics.Color

// Primary Colors
val ForestPrimary = Color(0xFF1E4620)
val ForestPrimaryDark = Color(0xFF143015)
val ForestPrimaryLight = Color(0xFF2C6330)

// Secondary Colors
val SageSurface = Color(0xFFE8F5E9)
val SageSurfaceLight = Color(0xFFF0FDF4)

// Background & Surfaces
val BackgroundPorcelain = Color(0xFFF8F9F5)
val CardSurface = Color(0xFFFFFFFF)
val CardBorder = Color(0xFFE8EAE6)
val DividerSubtle = Color(0xFFF0F2ED)

// Text Colors
val TextPrimary = Color(0xFF19201A)
val TextSecondary = Color(0xFF5A665C)
val TextMuted = Color(0xFF8C968E)

// Metric Colors
val MetricBreakouts = Color(0xFFF59E0B) // Amber
val MetricBreakoutsLight = Color(0xFFFEF3C7)

val MetricRedness = Color(0xFFEF4444) // Red
val MetricRednessLight = Color(0xFFFEE2E2)

/**
 * Same value as MorningSun, and its light pair matches MetricBreakoutsLight; these are separate
 * vals, so editing one leaves the others unchanged.
 */
val MetricTexture = Color(0xFFD97706) // Dark amber
val MetricTextureLight = Color(0xFFFEF3C7)

val MetricRadiance = Color(0xFF10B981) // Emerald
val MetricRadianceLight = Color(0xFFD1FAE5)

// Time of Day Colors
val MorningSun = Color(0xFFD97706) // Dark amber
val MorningSunBg = Color(0xFFFEF3C7)

val NightMoon = Color(0xFF7C3AED) // Violet
val NightMoonBg = Color(0xFFEDE9FE)
