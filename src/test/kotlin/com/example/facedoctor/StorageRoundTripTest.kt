/*
 * Checks that scan records, quiz data and follow-up answers all come back unchanged after a
 * simulated restart. The test builds two lesions, computes a GAGS assessment, a colorimetry result
 * and an etiology from them, and fills a follow-up record that sets nearly every field. A baseline
 * copy of it has most optional fields set to null. After saving everything, restartProcess uses
 * reflection to reset the object's private state and calls init again. Because that state is reset
 * first, values read afterwards must come from storage. Data-class equality then compares every
 * field at once.
 */
package com.example.facedoctor

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.clinical.ClinicalColorimetryEngine
import com.example.facedoctor.data.clinical.ClinicalEtiologyEngine
import com.example.facedoctor.data.clinical.ClinicalGagsEngine
import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinAgeRange
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.repository.PersistentSkinStorage
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StorageRoundTripTest {

    /** A second launch: the object forgets what it loaded (flows back to defaults) and init reads storage again. */
    private fun restartProcess(context: Context) {
        val cls = PersistentSkinStorage::class.java
        // Resetting the flag lets init load from storage again, rather than treating the object as
        // already set up.
        cls.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(PersistentSkinStorage, false)
        @Suppress("UNCHECKED_CAST")
        fun <T> flow(name: String) = cls.getDeclaredField(name).apply { isAccessible = true }.get(PersistentSkinStorage) as MutableStateFlow<T>
        // Returning each flow to its default means any saved value seen after init can only have
        // been read back from storage.
        flow<List<ScanAnalysisRecord>>("_scansFlow").value = emptyList()
        flow<SkinIntakeQuizData>("_quizFlow").value = SkinIntakeQuizData()
        flow<ClinicalFollowUpAnswers>("_followUpFlow").value = ClinicalFollowUpAnswers()
        PersistentSkinStorage.init(context)
    }

    @Test
    fun fullRecordsQuizAndFollowUpSurviveARestart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        PersistentSkinStorage.clearAllData(context)

        // One lesion sets confidence and contraindicationWarning and the other leaves them at
        // their defaults, so both set and default optional fields go through storage.
        val lesions = listOf(
            DetectedSkinLesion(
                id = "l1", index = 1, lesionType = "pustule", displayName = "Active Pustule", severityGrade = 3,
                severityLabel = "Moderate-to-Severe (Grade 3)", facialRegion = "left_cheek", regionDisplayName = "Left Cheek",
                box2d = listOf(480, 250, 514, 284), confidence = 0.913f, clinicalDescription = "Focal CIE a* erythema (+3.4)",
                primaryActive = "2.5% Benzoyl Peroxide", amAction = "Niacinamide + SPF", pmAction = "Spot layer",
                contraindicationWarning = "Do not pick"
            ),
            DetectedSkinLesion(
                id = "l2", index = 2, lesionType = "nodule_cyst", displayName = "Deep Nodule", severityGrade = 4,
                severityLabel = "Severe / Deep (Grade 4)", facialRegion = "chin", regionDisplayName = "Chin",
                box2d = listOf(800, 480, 840, 520), clinicalDescription = "Deep nodule", primaryActive = "Adapalene 0.1%",
                amAction = "Cleanse", pmAction = "Ceramide cream"
            )
        )
        val quiz = SkinIntakeQuizData(isCompleted = true, usesWheyProtein = true, dairyFrequency = "Heavy 3+", climate = "Hot & Humid / Tropical", activeAcidCount = 2)
        val scores = SkinHealthScores(overall = 71, acne = 34, pores = 28, redness = 40, darkSpots = 22, hydration = 66)
        val gags = ClinicalGagsEngine.computeAssessment(lesions)
        val ita = ClinicalColorimetryEngine.computeFromRgb(198, 150, 120)
        val etiology = ClinicalEtiologyEngine.calculateClinicalEtiology(lesions, quiz, scores = scores, gagsAssessment = gags, itaColorimetry = ita)
        // Guards that these nullable and list fields are filled, so the round trip checks real
        // values rather than nulls or empty lists.
        assertTrue(gags.medicalReferralReason != null && etiology.doctorReferralReason != null && etiology.affordablePharmacyGuide.isNotEmpty())

        val followUp = ScanAnalysisRecord(
            id = "scan-2", timestamp = 1_700_000_000_000, dateFormatted = "Nov 14, 2023", photoUri = "/files/scans/front.jpg",
            rightCheekPhotoUri = "/files/scans/right.jpg", leftCheekPhotoUri = "/files/scans/left.jpg", isMultiAngleScan = true,
            isBaseline = false, scanNumber = 2, overallSummary = gags.dermatologistSummary, poreObservation = "Pores 28/100",
            rednessObservation = "Redness 40/100", breakoutObservation = "2 active spots", textureObservation = "Smooth",
            oilBalanceObservation = "Combination", recommendedActives = listOf("Adapalene 0.1%", "Azelaic Acid 10%"),
            routineRecommendations = gags.dailyRoutineAm, pmRoutineRecommendations = gags.dailyRoutinePm,
            previousPhotoUri = "/files/scans/baseline.jpg", breakoutsDelta = -12, rednessDelta = 3, textureDelta = 0, darkSpotsDelta = -4,
            whatChanged = "Since your baseline scan: 5 → 2 active spots", detectedLesions = lesions, gagsAssessment = gags,
            itaColorimetry = ita, faceBox2d = listOf(110, 160, 890, 840), isFaceDetected = true, skinHealthScores = scores,
            skinAgeRange = SkinAgeRange(23, 27), topConcerns = listOf("Redness", "Breakouts"), doctorVerdictSummary = "See a dermatologist soon.",
            doTips = listOf("Wear SPF 50"), dontTips = etiology.whatToStopProtocol.take(2), clinicalEtiology = etiology
        )
        // The copy sets the nullable fields to null and gives an empty lesion list and its
        // assessment, so null and empty values are checked too.
        val baseline = followUp.copy(
            id = "scan-1", timestamp = 1_699_000_000_000, dateFormatted = "Nov 3, 2023", rightCheekPhotoUri = null, leftCheekPhotoUri = null,
            isMultiAngleScan = false, isBaseline = true, scanNumber = 1, previousPhotoUri = null, breakoutsDelta = null, rednessDelta = null,
            textureDelta = null, darkSpotsDelta = null, whatChanged = null, detectedLesions = emptyList(),
            gagsAssessment = ClinicalGagsEngine.computeAssessment(emptyList()), faceBox2d = null, clinicalEtiology = null
        )
        val answers = ClinicalFollowUpAnswers(hasScalpDandruffOrItchyForehead = true, leavesDarkBrownMarksAfterHealing = false, recentCheckInStatus = "better", lastCheckInDate = "2023-11-14")

        PersistentSkinStorage.saveQuizData(context, quiz)
        PersistentSkinStorage.saveFollowUpAnswers(context, answers)
        PersistentSkinStorage.saveScanRecord(context, baseline)
        // The baseline is saved before the follow-up.
        PersistentSkinStorage.saveScanRecord(context, followUp)
        restartProcess(context)

        // The follow-up is expected first, the reverse of the order the records were saved in.
        assertEquals(listOf(followUp, baseline), PersistentSkinStorage.getAllScans())
        assertEquals(followUp, PersistentSkinStorage.getLatestScan())
        assertEquals(baseline, PersistentSkinStorage.getBaselineScan())
        assertEquals(quiz, PersistentSkinStorage.quizFlow.value)
        assertEquals(answers, PersistentSkinStorage.followUpFlow.value)
    }
}
