/*
 * Draws a fixed 64dp rounded thumbnail. The photo fills the square by cropping, and the label is
 * overlaid as a small translucent caption.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.facedoctor.theme.SageSurface

/**
 * A square photo with its label on a dark strip along the bottom edge.
 */
@Composable
fun SquareThumb(uri: String, label: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(SageSurface)
    ) {
        // The Box's SageSurface background shows through wherever the image draws nothing. The
        // 64dp size matches the clipped Box, so the crop fills it exactly.
        AsyncImage(
            model = uri,
            contentDescription = label,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(64.dp)
        )
        // White text on 55% black keeps the label readable over light and dark photos alike. It is
        // aligned to the bottom centre of the Box.
        Text(
            text = label,
            color = Color.White,
            fontSize = 10.sp,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
