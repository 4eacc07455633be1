/*
 * Renders one comparison pair as a fixed-width card for a lazy list. The card shows the before and
 * after images side by side, with a caption of the timeline label and both dates below them.
 * Tapping anywhere on the card passes the whole pair to onProgressClick, so the caller decides
 * what happens next.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.facedoctor.data.model.ComparisonPhotoPair
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface

/**
 * 已对比对的卡片。
 */
@Composable
fun LazyItemScope.HomeScreenPairItem(
    pair: ComparisonPhotoPair,
    onProgressClick: (ComparisonPhotoPair) -> Unit,
) {
    // The clip uses the same 20dp rounded shape as the Surface and comes before clickable, so the
    // press ripple stays inside the rounded corners instead of filling the square bounds.
    Surface(
        modifier = Modifier
            .width(160.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable { onProgressClick(pair) },
        shape = RoundedCornerShape(20.dp),
        color = cardSurface,
        border = BorderStroke(1.dp, cardBorder),
    ) {
        // Each URL is keyed on itself, so the remembered value changes whenever the pair's URL
        // changes.
        val baseline = remember(pair.beforeImageUrl) { pair.beforeImageUrl }
        val latest = remember(pair.afterImageUrl) { pair.afterImageUrl }
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The baseline image is on the left and the latest on the right, each with a fixed
                // label.
                SquareThumb(uri = baseline, label = "最初")
                SquareThumb(uri = latest, label = "最新")
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The caption joins three fields, so a pair with label A and dates X and Y reads "A ·
            // X → Y".
            Text(
                text = "${pair.timelineLabel} · ${pair.beforeDate} → ${pair.afterDate}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
