/*
 * Defines the quick-question chip's data and the text drawn inside a chip.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.theme.ForestPrimary

/**
 * A ready-made question; tapping the chip sends text as the patient's message.
 */
data class QuickTemplateChip(val emoji: String, val text: String)

/**
 * Draws only the label, the emoji and the text joined by one space, with inner padding; it has no
 * background or click handler of its own.
 */
@Composable
fun ChipContent(chip: QuickTemplateChip) {
    Text(
        text = "${chip.emoji} ${chip.text}",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = ForestPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}
