package com.example.facedoctor.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.theme.CardBorder
import com.example.facedoctor.theme.ForestPrimary
import com.example.facedoctor.theme.MorningSun
import com.example.facedoctor.theme.TextMuted
import com.example.facedoctor.theme.TextPrimary
import com.example.facedoctor.theme.TextSecondary

/**
 * A ring filled to progress (0..100) with the percentage and status inside, then the checklist:
 * done steps ticked, the active one in amber, the rest muted.
 */
@Composable
fun CircularAnalysisProgress(
    progress: Int,
    checks: List<AnalysisCheckItem>,
    statusText: String
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                progress = { progress.coerceIn(0, 100) / 100f },
                modifier = Modifier.size(168.dp),
                color = ForestPrimary,
                strokeWidth = 10.dp,
                trackColor = CardBorder
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$progress%", color = TextPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Text(statusText, color = TextSecondary, fontSize = 13.sp)
            }
        }
        Spacer(modifier = Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            checks.forEach { check ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (check.isDone) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = when {
                            check.isDone -> ForestPrimary
                            check.isActive -> MorningSun
                            else -> TextMuted
                        }
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        check.label,
                        color = if (check.isDone || check.isActive) TextPrimary else TextMuted,
                        fontSize = 14.sp,
                        fontWeight = if (check.isActive) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
