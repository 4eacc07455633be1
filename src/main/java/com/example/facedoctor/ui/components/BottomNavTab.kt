package com.example.facedoctor.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Spa
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The four bottom-bar tabs, in bar order.
 */
enum class BottomNavTab(val label: String, val icon: ImageVector) {
    HOME("Home", Icons.Filled.Home),
    ROUTINE("Routine", Icons.Filled.Spa),
    INSIGHTS("Insights", Icons.Filled.Insights),
    MORE("More", Icons.Filled.MoreHoriz)
}
