package com.example.facedoctor.theme

// The names the screens and components import, for the colours of Color.kt
val forestPrimary = ForestPrimary
val backgroundPorcelain = BackgroundPorcelain
val cardSurface = CardSurface
val cardBorder = CardBorder
val dividerSubtle = DividerSubtle
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val morningSun = MorningSun
val nightMoon = NightMoon
