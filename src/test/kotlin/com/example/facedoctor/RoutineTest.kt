/*
 * Checks the Routine tab of MainActivity through Compose UI and, separately, the step list that
 * SkinRepository.getPersonalizedRoutineSteps builds from a scan record. The UI tests start from
 * cleared storage, with every Coil load failing, so the tab shows the generic morning and night
 * steps. runNightRoutine walks the four-step night stepper to its completion toast. The scan
 * helper fills a ScanAnalysisRecord with empty text and varies only the routine lists and scores,
 * so each repository test shows which source list wins, which category a line gets and when a
 * "Step N:" prefix is dropped.
 */
package com.example.facedoctor

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import coil.request.ErrorResult
import coil.request.ImageResult
import com.example.facedoctor.data.model.ClinicalGagsAssessment
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class RoutineTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Clearing storage removes any saved scan and streak: the first test needs that for the
        // generic steps, and the second for its 0-day start.
        PersistentSkinStorage.clearAllData(context)
        // Step images are remote; answer every load with an error so no test reaches the network.
        Coil.setImageLoader(
            ImageLoader.Builder(context).components {
                // The interceptor returns an ErrorResult without calling chain.proceed, so no
                // request ever reaches a fetcher.
                add(object : Interceptor {
                    override suspend fun intercept(chain: Interceptor.Chain): ImageResult =
                        ErrorResult(null, chain.request, IOException("offline"))
                })
            }.build()
        )
        // Lets the composition settle after storage and the image loader change, before a test
        // clicks anything.
        rule.waitForIdle()
    }

    /**
     * Coil.reset drops the failing loader so it does not carry into other test classes run in the
     * same process.
     */
    @After
    fun tearDown() = Coil.reset()

    @Test
    fun routineTabBeforeAnyScanListsTheGenericMorningAndNightSteps() {
        rule.onNodeWithText("Routine").performClick()
        rule.onNodeWithText("Morning").performClick()
        // Morning has five steps ending in sunscreen, which is labelled as step 5 just below.
        listOf("Gentle Low-pH Cleanser", "Centella Barrier Toner", "Targeted Active Serum", "Ceramide Barrier Gel-Cream", "SPF 50+ PA++++ UV Fluid")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("5 · SUNSCREEN").assertExists()

        rule.onNodeWithText("Night").performClick()
        listOf("Gentle Low-pH Cleanser", "Centella Barrier Toner", "Night Repair Active Serum", "Ceramide Barrier Gel-Cream")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // A substring count of "5 · " catches any fifth-step label, so zero means night stops at
        // four steps.
        rule.onAllNodesWithText("5 · ", substring = true).assertCountEquals(0)
        rule.onNodeWithText("SPF 50+ PA++++ UV Fluid").assertDoesNotExist()
    }

    /**
     * Completing twice on the same day keeps the streak at 1, and the second toast still reports
     * Day 1.
     */
    @Test
    fun completingTheStepperRecordsTheStreakOncePerDay() {
        rule.onNodeWithText("Routine").performClick()
        rule.onNodeWithText("Night").performClick()
        rule.onNodeWithText("0-day streak").assertExists()

        // The first run also steps forward and back, to check that Back returns to step 1 before
        // the run goes on.
        runNightRoutine(goBackOnce = true)
        assertEquals("Routine completed! Day 1 streak recorded.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("1-day streak").assertExists()

        runNightRoutine(goBackOnce = false)
        assertEquals("Routine completed! Day 1 streak recorded.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("1-day streak").assertExists()
    }

    /**
     * Opens the night stepper, optionally checks Back, then moves from step 1 to step 4 with three
     * Next clicks (1→2→3→4) and completes.
     */
    private fun runNightRoutine(goBackOnce: Boolean) {
        rule.onNodeWithText("Start night routine").performClick()
        rule.onNodeWithText("Step 1 of 4").assertExists()
        if (goBackOnce) {
            rule.onNodeWithText("Next").performClick()
            rule.onNodeWithText("Back").performClick()
            rule.onNodeWithText("Step 1 of 4").assertExists()
        }
        repeat(3) { rule.onNodeWithText("Next").performClick() }
        // Only the current step is shown, so the step-3 serum is gone once step 4 is reached.
        rule.onNodeWithText("Night Repair Active Serum").assertDoesNotExist()
        rule.onNodeWithText("Step 4 of 4").assertExists()
        rule.onNodeWithText("Complete routine").performClick()
        // Lets the toast and the streak text update before the caller reads them.
        rule.waitForIdle()
    }

    /**
     * Builds a baseline record with empty observations and a GAGS assessment fixed at 12, Mild.
     * Only the assessment's morning list is passed, so its night list keeps its default.
     */
    private fun scan(
        am: List<String> = emptyList(),
        pm: List<String> = emptyList(),
        gagsAm: List<String> = emptyList(),
        scores: SkinHealthScores = SkinHealthScores()
    ) = ScanAnalysisRecord(
        id = "scan", photoUri = "/scan.jpg", isBaseline = true, scanNumber = 1, overallSummary = "",
        poreObservation = "", rednessObservation = "", breakoutObservation = "", textureObservation = "",
        oilBalanceObservation = "", recommendedActives = emptyList(), routineRecommendations = am,
        pmRoutineRecommendations = pm, skinHealthScores = scores,
        gagsAssessment = ClinicalGagsAssessment(
            globalScore = 12, severityLevel = "Mild", clinicalClassification = "", dermatologistSummary = "",
            requiresMedicalReferral = false, primaryTreatmentPath = "", dailyRoutineAm = gagsAm
        )
    )

    /**
     * A non-empty GAGS morning list replaces the plain morning list; ids count from 1 in list
     * order and every step is morning-only.
     */
    @Test
    fun gagsMorningListWinsOverThePlainList() {
        val steps = SkinRepository.getPersonalizedRoutineSteps(
            scan(am = listOf("Plain cleanser"), gagsAm = listOf("Foaming face wash", "Niacinamide serum")), isMorning = true
        )
        assertEquals(listOf("Foaming face wash", "Niacinamide serum"), steps.map { it.title })
        assertEquals(listOf(1, 2), steps.map { it.id })
        assertTrue(steps.all { it.isMorning && !it.isNight })
    }

    /**
     * With no GAGS night list, the plain night list is used even though a GAGS morning list
     * exists, and its line is filed as Night Treatment.
     */
    @Test
    fun plainNightListIsUsedWhenTheGagsNightListIsEmpty() {
        val steps = SkinRepository.getPersonalizedRoutineSteps(
            scan(gagsAm = listOf("Foaming face wash"), pm = listOf("Adapalene 0.1% gel")), isMorning = false
        )
        assertEquals(listOf("Adapalene 0.1% gel"), steps.map { it.title })
        assertEquals("Night Treatment", steps.single().category)
        assertTrue(steps.single().isNight)
    }

    /**
     * With no lists at all, steps come from the scores: acne 40, pores 20 and redness 30 give four
     * named morning products and a three-step night with salicylic acid as the treatment.
     */
    @Test
    fun scanWithoutRoutineListsFallsBackToScoreBasedSteps() {
        val scores = SkinHealthScores(acne = 40, pores = 20, redness = 30)
        val morning = SkinRepository.getPersonalizedRoutineSteps(scan(scores = scores), isMorning = true)
        assertEquals(
            listOf("Salicylic Acid 2% Pore Cleanser", "Azelaic Acid 10% + Cica Serum", "Ceramide + Squalane Oil-Free Gel-Cream", "SPF 50+ PA++++ Matte UV Fluid"),
            morning.map { it.title }
        )
        val night = SkinRepository.getPersonalizedRoutineSteps(scan(scores = scores), isMorning = false)
        assertEquals(listOf("Cleanser", "Night Treatment", "Moisturizer"), night.map { it.category })
        assertEquals("Salicylic Acid 2% (BHA)", night[1].title)
    }

    /**
     * Each line takes the category of the first keyword matched in the order checked. "Moisturizer
     * with SPF 30" becomes Sunscreen, not Moisturizer, and both acids fall under Active Serum.
     */
    @Test
    fun instructionKeywordsPickTheCategoryInOrder() {
        val instructions = listOf(
            "Cleansing gel", "Rose water mist", "Moisturizer with SPF 30", "Oil-free gel", "Benzoyl peroxide 2.5% gel", "Azelaic acid 10%"
        )
        val steps = SkinRepository.getPersonalizedRoutineSteps(scan(am = instructions), isMorning = true)
        assertEquals(
            listOf("Cleanser", "Toner", "Sunscreen", "Moisturizer", "Active Serum", "Active Serum"),
            steps.map { it.category }
        )
        // The description starts with the original line followed by a period and a space.
        assertTrue(steps[2].description.startsWith("Moisturizer with SPF 30. "))
    }

    /**
     * A "Step 1:" prefix on the first line is removed and the rest is capitalised; "Step 3:" on
     * the second line does not match position 2, so it stays.
     */
    @Test
    fun stepPrefixIsStrippedOnlyWhenItMatchesThePosition() {
        val steps = SkinRepository.getPersonalizedRoutineSteps(
            scan(am = listOf("Step 1: wash with a gentle cleanser", "Step 3: apply toner")), isMorning = true
        )
        assertEquals(listOf("Wash with a gentle cleanser", "Step 3: apply toner"), steps.map { it.title })
    }
}
