/*
 * Renders one lesion from a shared list as a rounded, clickable chip with a severity dot and a
 * region-and-name label. The chip reads its lesion by index and compares it by id with the current
 * selection. That selection state sets the background, border, dot and text styling. Clicking
 * toggles the selection through the callback.
 */
package com.example.facedoctor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary

private class LesionItemContent(
    private val items: List<DetectedSkinLesion>,
    private val selectedLesion: DetectedSkinLesion?,
    private val onSelectLesion: (DetectedSkinLesion?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val lesion = items[index]
        // Matches by id rather than by object reference.
        val isSelected = selectedLesion?.id == lesion.id
        // The severity colour tints the dot and the half-transparent border only while the chip is
        // unselected.
        val severityColor = getLesionColor(lesion.severityGrade)

        // Clip comes before background and clickable so the fill and ripple follow the rounded
        // shape. Padding comes last so the padded area still responds to clicks.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (isSelected) forestPrimary else cardSurface)
                .border(
                    width = 1.5.dp,
                    color = if (isSelected) forestPrimary else severityColor.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(16.dp)
                )
                .clickable {
                    // Clicking the selected chip passes null, which clears the selection. Clicking
                    // any other chip selects that chip's lesion.
                    onSelectLesion(if (isSelected) null else lesion)
                }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot turns white on a selected chip so it stays visible against the forestPrimary
            // fill.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) Color.White else severityColor)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "${lesion.regionDisplayName} • ${lesion.displayName}",
                color = if (isSelected) Color.White else textPrimary,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
