/*
 * Renders the skin report for a single stored scan. The scan is chosen from the list collected
 * from PersistentSkinStorage, together with the follow-up answers. Each optional analysis block
 * (baseline deltas, acne grade, skin tone, etiology, tips) adds a card only when its data is
 * present. The private text helpers drop blank strings, so empty observations leave no gaps. The
 * follow-up switches write changed answers back through PersistentSkinStorage. The screen shows a
 * new value only after followUpFlow emits it. When no scan exists, a placeholder card and a Back
 * button replace the whole report.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.dividerSubtle
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.ClinicalFaceAnnotationViewer
import com.example.facedoctor.ui.components.FaceDoctorCard
import com.example.facedoctor.ui.components.ForestButton
import com.example.facedoctor.ui.components.SecondaryButton

/**
 * Colour used for the dermatologist-referral lines, so that they stand out from ordinary body
 * text.
 */
private val WarningRed = Color(0xFFB91C1C)

/** One follow-up question per yes/no flag of ClinicalFollowUpAnswers. */
private val followUpQuestions: List<Triple<String, (ClinicalFollowUpAnswers) -> Boolean, (ClinicalFollowUpAnswers, Boolean) -> ClinicalFollowUpAnswers>> = listOf(
    Triple("Dandruff or an itchy scalp / forehead?", { it.hasScalpDandruffOrItchyForehead }, { a, v -> a.copy(hasScalpDandruffOrItchyForehead = v) }),
    Triple("Do pimples leave dark brown marks after healing?", { it.leavesDarkBrownMarksAfterHealing }, { a, v -> a.copy(leavesDarkBrownMarksAfterHealing = v) }),
    Triple("Deep, painful bumps along the jawline?", { it.hasDeepPainfulJawlineBumps }, { a, v -> a.copy(hasDeepPainfulJawlineBumps = v) }),
    Triple("Does your skin feel tight or peel?", { it.skinFeelsTightOrPeeling }, { a, v -> a.copy(skinFeelsTightOrPeeling = v) }),
    Triple("Facial hair, shaving or shaving bumps?", { it.hasFacialHairOrShavingBumps }, { a, v -> a.copy(hasFacialHairOrShavingBumps = v) })
)

@Composable
fun SkinTodayScreen(
    scanId: String,
    onNavigateToInsights: () -> Unit,
    onNavigateToRoutine: () -> Unit,
    onBack: () -> Unit,
    onNavigateToChat: () -> Unit,
    onNavigateToProducts: () -> Unit
) {
    val context = LocalContext.current
    // Both flows are collected as state, so saving a scan or follow-up answers elsewhere
    // recomposes this screen with the new values.
    val scans by PersistentSkinStorage.scansFlow.collectAsState()
    val followUp by PersistentSkinStorage.followUpFlow.collectAsState()
    // scansFlow is newest first, so an unknown id falls back to the latest scan.
    val record = scans.firstOrNull { it.id == scanId } ?: scans.firstOrNull()
    // Keyed on the record id: when the displayed scan changes, the lesion selection resets to none
    // instead of pointing at a lesion from another scan.
    var selectedLesion by remember(record?.id) { mutableStateOf<DetectedSkinLesion?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { backArrowIcon() }
            Column {
                Text("Your Skin Today", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (record != null) {
                    Text(
                        text = "${record.dateFormatted} • " + if (record.isBaseline) "Baseline scan" else "Scan #${record.scanNumber}",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }

        // With no scans at all, record is null. return@Column leaves only the Column's content
        // lambda, so the header stays visible and every report card below is skipped.
        if (record == null) {
            FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionCaption("No scan yet")
                BodyText("Take a scan from Home to see your skin report here.")
            }
            SecondaryButton(label = "Back", onClick = onBack)
            return@Column
        }

        FaceDoctorCard {
            ClinicalFaceAnnotationViewer(
                photoUri = record.photoUri,
                lesions = record.detectedLesions,
                selectedLesion = selectedLesion,
                onSelectLesion = { selectedLesion = it },
                faceBox2d = record.faceBox2d
            )
        }

        ScoresCard(record)

        // The comparison card appears only for a non-baseline scan that has at least one of the
        // four deltas or whatChanged. A baseline scan never shows it, even when deltas are set.
        if (!record.isBaseline && listOf(record.breakoutsDelta, record.rednessDelta, record.textureDelta, record.darkSpotsDelta, record.whatChanged).any { it != null }) {
            FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionCaption("Since your baseline")
                // Each non-null delta gets an explicit sign when it is positive: 3 shows "+3", -2
                // shows "-2", and 0 shows "0". Null deltas are skipped, so the card lists only the
                // metrics that have a change value.
                listOf(
                    "Breakouts" to record.breakoutsDelta,
                    "Redness" to record.rednessDelta,
                    "Texture" to record.textureDelta,
                    "Dark spots" to record.darkSpotsDelta
                ).forEach { (label, delta) ->
                    if (delta != null) LabelValue(label, if (delta > 0) "+$delta" else "$delta")
                }
                // A blank whatChanged is dropped here, so the card can contain only the caption
                // and the delta rows.
                record.whatChanged?.takeIf { it.isNotBlank() }?.let { BodyText(it) }
            }
        }

        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionCaption("Doctor's verdict")
            // Falls back to overallSummary when the verdict summary is blank. If both are blank,
            // BodyText draws nothing.
            BodyText(record.doctorVerdictSummary.ifBlank { record.overallSummary })
            if (record.topConcerns.isNotEmpty()) {
                LabelBlock("Top concerns", record.topConcerns.joinToString(", "))
            }
        }

        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionCaption("What we observed")
            // LabelBlock returns early on blank text, so each observation that is an empty string
            // is hidden rather than shown as a bare label.
            LabelBlock("Pores", record.poreObservation)
            LabelBlock("Redness", record.rednessObservation)
            LabelBlock("Breakouts", record.breakoutObservation)
            LabelBlock("Texture", record.textureObservation)
            LabelBlock("Oil balance", record.oilBalanceObservation)
        }

        // The acne-grade card exists only when the record has a GAGS assessment. Regional rows
        // appear in the order the assessment lists them.
        record.gagsAssessment?.let { gags ->
            FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionCaption("Acne grade (GAGS)")
                LabelValue("Global score", "${gags.globalScore} • ${gags.severityLevel}")
                BodyText(gags.clinicalClassification)
                BodyText(gags.dermatologistSummary)
                gags.regionalScores.forEach { region ->
                    LabelValue(region.regionDisplayName, "score ${region.localScore} • ${region.lesionCount} lesions")
                }
                if (gags.requiresMedicalReferral) {
                    // A null referral reason falls back to the generic wording, so the warning
                    // line is never left without a reason.
                    BodyText("See a dermatologist: ${gags.medicalReferralReason ?: "recommended for this grade"}", WarningRed)
                }
            }
        }

        record.itaColorimetry?.let { ita ->
            FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionCaption("Skin tone (ITA)")
                // The ITA angle is shown with one decimal, so 41.27 is displayed as "41.3°".
                // String.format uses the default locale, so the decimal mark follows the device
                // settings.
                LabelValue(ita.toneCategory, "%.1f°".format(ita.itaDegrees))
                LabelValue("Dark-mark (PIH) risk", ita.pihRiskLevel)
                if (ita.recommendedActivesForPih.isNotEmpty()) LabelBlock("Safe actives", ita.recommendedActivesForPih.joinToString(", "))
                if (ita.contraindications.isNotEmpty()) LabelBlock("Avoid", ita.contraindications.joinToString(", "))
            }
        }

        record.clinicalEtiology?.let { etiology ->
            FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionCaption("Why it happens")
                LabelValue(etiology.primaryArchetypeDisplayName, "${etiology.primaryProbability}%")
                // The primary archetype is listed first with primaryProbability. It is then
                // filtered out of detailedArchetypes by id, so it does not appear twice.
                etiology.detailedArchetypes.filter { it.archetypeId != etiology.primaryArchetype }.forEach {
                    LabelValue(it.displayName, "${it.probabilityPercentage}%")
                }
                // The mechanism text is taken only from the detailed entry whose id matches the
                // primary archetype. If there is no match or the text is blank, nothing is shown.
                etiology.detailedArchetypes.firstOrNull { it.archetypeId == etiology.primaryArchetype }
                    ?.clinicalMechanism?.takeIf { it.isNotBlank() }?.let { BodyText(it) }
                if (etiology.whatToStopProtocol.isNotEmpty()) {
                    LabelBlock("Stop doing", etiology.whatToStopProtocol.joinToString("\n") { "• $it" })
                }
                if (etiology.affordablePharmacyGuide.isNotEmpty()) {
                    // Each pharmacy line joins name, optional concentration, rough price and
                    // purpose. For example, name X, concentration 1%, price 200 and purpose Y give
                    // "• X 1% (~₹200): Y". A blank concentration is left out together with its
                    // leading space.
                    LabelBlock("Pharmacy guide", etiology.affordablePharmacyGuide.joinToString("\n") { item ->
                        "• ${item.genericName}${if (item.concentration.isNotBlank()) " ${item.concentration}" else ""} (~₹${item.estimatedPriceInr}): ${item.purpose}"
                    })
                }
                if (etiology.isDoctorReferralRecommended) {
                    BodyText("See a dermatologist: ${etiology.doctorReferralReason ?: "recommended"}", WarningRed)
                }
            }
        }

        if (record.doTips.isNotEmpty() || record.dontTips.isNotEmpty()) {
            FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionCaption("Tips")
                if (record.doTips.isNotEmpty()) LabelBlock("Do", record.doTips.joinToString("\n") { "✓ $it" })
                if (record.dontTips.isNotEmpty()) LabelBlock("Don't", record.dontTips.joinToString("\n") { "✗ $it" })
            }
        }

        FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionCaption("A few quick questions")
            // Each question row reads its flag from the latest collected answers. Toggling calls
            // the matching writer, which copies those answers with only that flag changed, so the
            // other answers are kept.
            followUpQuestions.forEach { (question, read, write) ->
                val checked = read(followUp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(value = checked, role = Role.Switch) {
                            // The row does not hold its own checked state. The switch shows the
                            // new value only after saveFollowUpAnswers causes followUpFlow to emit
                            // and the screen recomposes.
                            PersistentSkinStorage.saveFollowUpAnswers(context, write(followUp, it))
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(question, color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // onCheckedChange is null, so the Switch only displays the state. The
                    // toggleable row handles clicks and exposes a single switch-role node for the
                    // whole question.
                    Switch(
                        checked = checked,
                        onCheckedChange = null,
                        colors = SwitchDefaults.colors(checkedTrackColor = forestPrimary)
                    )
                }
            }
        }

        ForestButton(label = "Ask the doctor", onClick = onNavigateToChat)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton(label = "Routine", onClick = onNavigateToRoutine, modifier = Modifier.weight(1f))
            SecondaryButton(label = "Insights", onClick = onNavigateToInsights, modifier = Modifier.weight(1f))
        }
        SecondaryButton(label = "Recommended products", onClick = onNavigateToProducts)
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Shows the overall score and skin-age range, then one bar per sub-score. Each bar reads one field
 * of record.skinHealthScores.
 */
@Composable
private fun ScoresCard(record: ScanAnalysisRecord) {
    val scores = record.skinHealthScores
    FaceDoctorCard(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionCaption("Skin health score")
        Row(verticalAlignment = Alignment.Bottom) {
            Text("${scores.overall}", color = forestPrimary, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            Text(" / 100", color = textSecondary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp))
            Spacer(Modifier.weight(1f))
            Text(
                "Skin age ${record.skinAgeRange.min}–${record.skinAgeRange.max}",
                color = textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }
        listOf(
            "Acne" to scores.acne,
            "Pores" to scores.pores,
            "Redness" to scores.redness,
            "Dark spots" to scores.darkSpots,
            "Hydration" to scores.hydration
        ).forEach { (label, value) ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                Text(label, color = textSecondary, fontSize = 12.sp, modifier = Modifier.width(80.dp))
                // The bar is clamped to 0..100 while the number beside it stays raw. A score of
                // 120 fills the bar and still reads "120", and a score of -5 shows an empty bar.
                LinearProgressIndicator(
                    progress = { value.coerceIn(0, 100) / 100f },
                    modifier = Modifier.weight(1f),
                    color = forestPrimary,
                    trackColor = dividerSubtle
                )
                Text("$value", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

@Composable
private fun SectionCaption(title: String) {
    Text(title.uppercase(), color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
}

@Composable
private fun BodyText(text: String, color: Color = textPrimary) {
    // Blank text produces no node, so optional fields can be passed in without checking them
    // first.
    if (text.isNotBlank()) Text(text, color = color, fontSize = 13.sp, lineHeight = 18.sp)
}

@Composable
private fun LabelValue(label: String, value: String) {
    // The label takes the spare width, which pushes the value to the right edge of the card.
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun LabelBlock(label: String, text: String) {
    // Returning before the Column is built means that blank content leaves neither the label nor
    // any spacing behind.
    if (text.isBlank()) return
    Column {
        Text(label, color = forestPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(text, color = textPrimary, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
