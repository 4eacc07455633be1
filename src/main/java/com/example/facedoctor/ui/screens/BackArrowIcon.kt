/*
 * Stores a back-arrow icon as a composable value, tinted with the theme's primary text color and
 * announced as "Back".
 */
package com.example.facedoctor.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.facedoctor.theme.textPrimary

internal val backArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary)
}
