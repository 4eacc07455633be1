/*
 * Shows the daily skincare routine for morning or night: a streak count, a time-of-day toggle, a
 * start button and one card per step. When the user has made a pick, routineMorningChoice decides
 * which half is shown; otherwise isMorningHour decides from the clock.
 * SkinRepository.getPersonalizedRoutineSteps builds the steps from the first stored scan and that
 * choice, and rebuilds them only when either changes. Starting the routine or tapping a step first
 * writes the current choice back to routineMorningChoice and then calls the callback. That way
 * what runs next sees the same value even if the user never touched the toggle.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.facedoctor.data.model.RoutineStep
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import com.example.facedoctor.theme.MorningSunBg
import com.example.facedoctor.theme.NightMoonBg
import com.example.facedoctor.theme.SageSurface
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.morningSun
import com.example.facedoctor.theme.nightMoon
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.ForestButton
import java.util.Calendar

/** The Routine tab's morning/night choice, which RoutineStepperScreen also runs; null until the user picks one. */
internal var routineMorningChoice by mutableStateOf<Boolean?>(null)

/** Before 17:00 the morning routine is the default. */
internal fun isMorningHour(): Boolean = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 17

/**
 * Both callbacks fire only after routineMorningChoice has been set, so it is non-null by the time
 * they run.
 */
@Composable
fun RoutineScreen(onStartRoutine: () -> Unit, onStepCompleted: (RoutineStep) -> Unit) {
    // Collecting both flows recomposes the screen when a new scan arrives or the streak changes.
    val scans by PersistentSkinStorage.scansFlow.collectAsState()
    val streak by PersistentSkinStorage.routineStreakFlow.collectAsState()
    // The hour is read once and remembered while this screen stays composed, so passing 17:00 with
    // the screen open does not flip the view. A screen opened at 16:59 keeps showing morning until
    // it is left and reopened.
    val morningByHour = remember { isMorningHour() }
    // An explicit pick always wins over the clock; null means no pick has been made yet.
    val isMorning = routineMorningChoice ?: morningByHour
    // The first entry of the scan list is the scan used for personalising. An empty list gives
    // null, which selects the generic subtitle and is passed to getPersonalizedRoutineSteps.
    val latest = scans.firstOrNull()
    // Keyed on the scan and the time of day, so flipping the toggle rebuilds the step list while
    // other recompositions reuse it.
    val steps = remember(latest, isMorning) { SkinRepository.getPersonalizedRoutineSteps(latest, isMorning) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Column {
            Text("Your daily routine", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                if (latest == null) "A gentle routine to start with. Scan your face to personalise it."
                else "Personalised from your scan of ${latest.dateFormatted}.",
                color = textSecondary,
                fontSize = 13.sp
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.LocalFireDepartment, contentDescription = null, tint = morningSun, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            // The streak is interpolated directly, so 0 reads "0-day streak".
            Text("$streak-day streak", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each option takes weight(1f), so the two split the row evenly around the 10 dp gap.
            // A click writes the shared choice, which recomposes this screen through isMorning.
            TimeOfDayOption("Morning", Icons.Filled.WbSunny, isMorning, morningSun, MorningSunBg, Modifier.weight(1f)) {
                routineMorningChoice = true
            }
            // Night is selected exactly when morning is not, so one option is always highlighted.
            TimeOfDayOption("Night", Icons.Filled.Bedtime, !isMorning, nightMoon, NightMoonBg, Modifier.weight(1f)) {
                routineMorningChoice = false
            }
        }

        // Writes the effective choice into the shared state before navigating, even one taken from
        // the clock, so the clock value is pinned for the stepper.
        ForestButton(
            label = if (isMorning) "Start morning routine" else "Start night routine",
            onClick = {
                routineMorningChoice = isMorning
                onStartRoutine()
            }
        )

        // Steps are numbered from 1 in list order. Tapping a card pins the choice the same way,
        // then reports that step.
        steps.forEachIndexed { index, step ->
            RoutineStepCard(number = index + 1, step = step) {
                routineMorningChoice = isMorning
                onStepCompleted(step)
            }
        }
    }
}

/**
 * A selected option uses the given accent for its border, icon and label on selectedBackground; an
 * unselected one falls back to cardSurface, cardBorder and textSecondary.
 */
@Composable
private fun TimeOfDayOption(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    accent: Color,
    selectedBackground: Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Passing onClick to Surface makes the whole option the tap target.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) selectedBackground else cardSurface,
        border = BorderStroke(1.dp, if (selected) accent else cardBorder)
    ) {
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, tint = if (selected) accent else textSecondary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(label, color = if (selected) accent else textSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * One tappable step card: an image on the left, then the number with the upper-cased category, the
 * title, the dosage and the description.
 */
@Composable
private fun RoutineStepCard(number: Int, step: RoutineStep, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = cardSurface,
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Row(Modifier.padding(14.dp)) {
            // The image loads asynchronously from step.imageUrl and is cropped into a 64 dp
            // rounded square. The SageSurface background shows wherever no image is drawn.
            AsyncImage(
                model = step.imageUrl,
                contentDescription = step.category,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SageSurface)
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // E.g. number 2 with category "Serum" gives "2 · SERUM".
                Text("$number · ${step.category.uppercase()}", color = forestPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(step.title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(step.dosage, color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Text(step.description, color = textSecondary, fontSize = 12.sp)
            }
        }
    }
}
