package com.example.facedoctor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.facedoctor.theme.CardSurface
import com.example.facedoctor.theme.SageSurface

/**
 * lazyItems ke andar usage ke liye — chip item index `[index]` se pass karo.
 */
class FaceDoctorChatChipItem(
    private val items: List<QuickTemplateChip>,
    private val sendMessage: (String) -> Unit
) {

    /**
     * Operator invoke lets an instance be called like a function inside lazy item content.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within items; an out-of-range index throws instead of rendering nothing.
        val chip = items[index]
        // Tapping sends the chip's text as it stands, without the emoji that the label shows.
        Surface(
            modifier = Modifier.clickable { sendMessage(chip.text) },
            shape = RoundedCornerShape(16.dp),
            color = CardSurface,
            border = BorderStroke(1.dp, SageSurface)
        ) {
            ChipContent(chip)
        }
    }
}
