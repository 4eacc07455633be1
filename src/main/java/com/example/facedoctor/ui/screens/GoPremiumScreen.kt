/*
 * Shows the premium plan's features and one action area chosen by a priority when: a success card,
 * then a progress row during activation, then an already-premium line, and otherwise the upgrade
 * button. Tapping upgrade sets isProcessing and launches activatePremiumAfterDelay with both state
 * holders, whose values this screen then renders. Renewal date and premium status come from the
 * collected SkinRepository.userProfile. A Done button that calls onBack appears only once
 * isSuccess is true.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.repository.SkinRepository
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.FaceDoctorCard
import com.example.facedoctor.ui.components.ForestButton
import com.example.facedoctor.ui.components.SecondaryButton
import kotlinx.coroutines.launch

/**
 * Drawn in this order as check-mark rows in the plan card.
 */
private val premiumFeatures = listOf(
    "AI vision skin scans from three angles",
    "Unlimited chat with Dr. Shruti Shah",
    "Routine and products matched to every new scan",
    "Before/after comparisons and weekly trends"
)

@Composable
fun GoPremiumScreen(onBack: () -> Unit) {
    // Collected as state, so isPremium and renewalDate recompose the screen whenever the profile
    // flow emits.
    val profile by SkinRepository.userProfile.collectAsState()
    val scope = rememberCoroutineScope()
    // Both are MutableState holders, because activatePremiumAfterDelay receives the holders
    // themselves. remember keeps them only while the screen stays composed.
    val isProcessing = remember { mutableStateOf(false) }
    val isSuccess = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        IconButton(onClick = onBack) { backArrowIcon() }
        Text("FaceDoctor Premium", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)

        FaceDoctorCard(title = "Annual plan") {
            premiumFeatures.forEach { feature ->
                Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = forestPrimary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(feature, color = textPrimary, fontSize = 14.sp)
                }
            }
        }

        when {
            // Success is checked first, so the welcome card wins even if profile.isPremium has
            // already turned true. While isSuccess is false and isProcessing is true, only the
            // progress row shows and the button is gone, so it can't be tapped twice.
            isSuccess.value -> FaceDoctorCard {
                Text("Welcome to Premium!", color = forestPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Your plan is active and renews on ${profile.renewalDate}.", color = textSecondary, fontSize = 14.sp)
            }
            isProcessing.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = forestPrimary, strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Activating your plan…", color = textSecondary, fontSize = 14.sp)
            }
            profile.isPremium -> Text(
                "You're already Premium • Renews ${profile.renewalDate}",
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            else -> ForestButton(
                label = "Upgrade to Premium",
                onClick = {
                    isProcessing.value = true
                    scope.launch { activatePremiumAfterDelay(isProcessing, isSuccess) }
                }
            )
        }

        // Shown only after success, below the welcome card; it leaves the screen through onBack.
        if (isSuccess.value) SecondaryButton(label = "Done", onClick = onBack)
    }
}
