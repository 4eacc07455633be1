/*
 * Walks the user through a personalized morning or night skincare routine one step at a time, and
 * reports when they finish or quit. The routine time and the step list are fixed when the screen
 * enters composition. The step index is the only state that changes. The header, the progress bar,
 * the scrollable step card and the button row all read that index. The Back and Next buttons are
 * the only things that move it, and they keep it between 0 and the last step. The caller learns
 * the outcome only through the two callbacks.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import com.example.facedoctor.theme.SageSurface
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.dividerSubtle
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.ForestButton
import com.example.facedoctor.ui.components.SecondaryButton

@Composable
fun RoutineStepperScreen(onRoutineCompleted: () -> Unit, onStepperExited: () -> Unit) {
    // A non-null routineMorningChoice decides the routine time; only when it is null does
    // isMorningHour() choose. Because remember has no keys, the choice is fixed for as long as the
    // screen stays in composition.
    val isMorning = remember { routineMorningChoice ?: isMorningHour() }
    // remember has no keys, so the steps are built once from the latest stored scan. A scan saved
    // while the stepper is open does not change them. After the activity is recreated, the list is
    // built again while the saved index is kept.
    val steps = remember { SkinRepository.getPersonalizedRoutineSteps(PersistentSkinStorage.getLatestScan(), isMorning) }
    // rememberSaveable keeps the current step across configuration changes and activity
    // recreation, so a rotation does not restart the routine.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // The index is clamped before the lookup. A restored index that is larger than a rebuilt list
    // therefore shows the last step instead of reading past the end. For example, index 5 with 4
    // steps shows steps[3].
    val step = steps[index.coerceIn(0, steps.lastIndex)]
    // Uses >= so that an index left beyond the end still counts as the final step. With 3 steps,
    // lastIndex is 2, so index 2 turns the main button into "Complete routine".
    val isLast = index >= steps.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (isMorning) "Morning routine" else "Night routine",
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text("Step ${index + 1} of ${steps.size}", color = textSecondary, fontSize = 13.sp)
            }
            IconButton(onClick = onStepperExited) {
                Icon(Icons.Filled.Close, contentDescription = "Exit routine", tint = textPrimary)
            }
        }
        Spacer(Modifier.height(10.dp))
        // Progress counts the current step as done. With 4 steps, index 0 fills 1/4 = 0.25 of the
        // bar and index 3 fills 4/4 = 1.0.
        LinearProgressIndicator(
            progress = { (index + 1f) / steps.size },
            modifier = Modifier.fillMaxWidth(),
            color = forestPrimary,
            trackColor = dividerSubtle
        )
        Spacer(Modifier.height(16.dp))

        // weight(1f) gives the card all the height left over by the header and the buttons, so the
        // buttons stay pinned at the bottom. The Column inside scrolls when a step's text is
        // longer than the card.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(20.dp),
            color = cardSurface,
            border = BorderStroke(1.dp, cardBorder)
        ) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                AsyncImage(
                    model = step.imageUrl,
                    contentDescription = step.category,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(SageSurface)
                )
                Spacer(Modifier.height(14.dp))
                Text(step.category.uppercase(), color = forestPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(step.title, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(step.dosage, color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(10.dp))
                Text(step.description, color = textPrimary, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Back is composed only when index > 0, so it can never move the index below 0. When
            // Back is hidden, the weighted Next button takes the full width of the row.
            if (index > 0) {
                SecondaryButton(label = "Back", onClick = { index-- }, modifier = Modifier.weight(1f))
            }
            // Next increments only while isLast is false, so the index never passes lastIndex. On
            // the last step, the same button calls onRoutineCompleted and leaves the index
            // unchanged.
            ForestButton(
                label = if (isLast) "Complete routine" else "Next",
                onClick = { if (isLast) onRoutineCompleted() else index++ },
                modifier = Modifier.weight(1f)
            )
        }
    }
}
