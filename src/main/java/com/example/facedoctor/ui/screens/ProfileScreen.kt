/*
 * Shows the user's profile as a scrolling stack of cards: an identity header with a plan badge,
 * the skin profile, the intake quiz answers once the quiz is done, and links for membership and
 * privacy. Profile data comes from SkinRepository.userProfile and quiz answers from
 * PersistentSkinStorage.quizFlow. Both are collected as Compose state, so an update from either
 * source recomposes the screen. Labelled values go through InfoRow and tappable links through
 * NavRow, and the two callbacks handle navigation itself.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import com.example.facedoctor.theme.MorningSun
import com.example.facedoctor.theme.MorningSunBg
import com.example.facedoctor.theme.SageSurface
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.dividerSubtle
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.FaceDoctorCard

/**
 * isPremium drives three places at once: the header badge, the membership line and the label of
 * the premium link.
 */
@Composable
fun ProfileScreen(onNavigateToPremium: () -> Unit, onNavigateToPrivacy: () -> Unit) {
    // Profile and quiz come from two separate stores and update independently of each other.
    val profile by SkinRepository.userProfile.collectAsState()
    val quiz by PersistentSkinStorage.quizFlow.collectAsState()
    // A local helper that turns the quiz's boolean answers into "Yes" or "No" for InfoRow.
    fun yesNo(value: Boolean) = if (value) "Yes" else "No"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Profile", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)

        FaceDoctorCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(52.dp).background(SageSurface, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // take(1) on an empty name yields an empty string instead of throwing, which
                    // leaves the avatar circle blank.
                    Text(profile.name.take(1).uppercase(), color = forestPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(profile.name, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(profile.email, color = textSecondary, fontSize = 13.sp)
                }
                // Premium users get a "Premium" badge in MorningSun on MorningSunBg; everyone else
                // gets "Free" in secondary text on dividerSubtle.
                Text(
                    text = if (profile.isPremium) "Premium" else "Free",
                    modifier = Modifier
                        .background(if (profile.isPremium) MorningSunBg else dividerSubtle, RoundedCornerShape(12.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (profile.isPremium) MorningSun else textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        FaceDoctorCard(title = "Your skin profile") {
            InfoRow("Age group", profile.ageGroup)
            InfoRow("Main concern", profile.primaryConcern)
            InfoRow("Skin type", profile.skinType)
            InfoRow("Climate", profile.climate)
            InfoRow("Goals", profile.goals)
        }

        // The quiz card stays hidden until quiz.isCompleted is true, so answers from an unfinished
        // quiz are never shown.
        if (quiz.isCompleted) {
            FaceDoctorCard(title = "Your intake quiz answers") {
                InfoRow("Parent with severe acne", quiz.parentAcneHistory)
                InfoRow("Diet", quiz.dietaryPattern)
                InfoRow("Dairy", quiz.dairyFrequency)
                InfoRow("Whey protein", yesNo(quiz.usesWheyProtein))
                InfoRow("B12 or biotin", yesNo(quiz.usesB12OrBiotin))
                InfoRow("Sugar & refined carbs", quiz.highSugarRefinedCarbs)
                InfoRow("Menstrual cycle", quiz.menstrualCycleStatus)
                InfoRow("Moisturiser stings", yesNo(quiz.stingsWithMoisturizer))
                // The count is an Int and is converted to text, so 2 shows as "2".
                InfoRow("Active acids in use", quiz.activeAcidCount.toString())
            }
        }

        FaceDoctorCard(title = "Membership & privacy") {
            // renewalDate appears only for premium users and is interpolated as-is.
            Text(
                text = if (profile.isPremium) "Premium active • Renews ${profile.renewalDate}" else "Free plan",
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            // Both labels lead to onNavigateToPremium; only the wording follows the plan status.
            NavRow(Icons.Outlined.WorkspacePremium, if (profile.isPremium) "Premium plan" else "Go Premium", onNavigateToPremium)
            HorizontalDivider(color = dividerSubtle)
            NavRow(Icons.Outlined.Lock, "Data privacy", onNavigateToPrivacy)
        }
    }
}

/**
 * One label–value line, used for every field in the skin-profile and quiz cards.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    // Label and value split the row 45/55, so a 320 dp row gives 144 dp and 176 dp. Long values
    // wrap within their share and align to the end edge, and Alignment.Top keeps the label level
    // with their first line.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(0.45f), color = textSecondary, fontSize = 13.sp)
        Text(value, modifier = Modifier.weight(0.55f), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
    }
}

@Composable
private fun NavRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 12 dp above and below the content is part of the
    // touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description; the label text carries the meaning.
        Icon(icon, contentDescription = null, tint = forestPrimary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // The chevron follows the weighted label, so it always sits at the row's end edge.
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = textSecondary)
    }
}
