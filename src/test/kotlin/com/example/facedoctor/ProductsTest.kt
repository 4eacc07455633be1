/*
 * Covers product recommendations from two sides. ProductsTest drives MainActivity from the home
 * screen into the product list, on a fixed screen size. It compares the first two rows against
 * SkinRepository's own ranking, opens the top product, follows its store link and adds it to the
 * routine. ProductRankingTest calls IndianClinicalProductCatalog.rankProductsForPatient directly
 * with hand-built scans, quiz data and follow-up answers. Each case reads one branch through a
 * product's rank position or its reason text. Several expected strings show the default scores and
 * quiz values used when no scan or quiz is given.
 */
package com.example.facedoctor

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.clinical.IndianClinicalProductCatalog
import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.RecommendedProduct
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Home → products: the ranked list with reasons, a product's detail, a store link and "Add to routine".
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ProductsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun reset() {
        // With storage cleared, the UI ranks with no scan and a default quiz, which matches the
        // repository call below.
        PersistentSkinStorage.clearAllData(app)
    }

    @Test
    fun productsListRankedWithReasonsAndDetailOpensStoreAndAddsToRoutine() {
        rule.onNode(hasText("Products") and hasClickAction()).performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Your product matches").fetchSemanticsNodes().isNotEmpty() }

        // The expected order is computed with the same empty inputs the cleared app has.
        val ranked = SkinRepository.getPersonalizedProducts(null, SkinIntakeQuizData(), ClinicalFollowUpAnswers())
        val tops = ranked.take(2).map { (product, reason) ->
            rule.onAllNodesWithText(reason).fetchSemanticsNodes().let { assertTrue(reason, it.isNotEmpty()) }
            rule.onNodeWithText(product.name).getUnclippedBoundsInRoot().top
        }
        // Screen order is checked by comparing the top edge of each product's name.
        assertTrue("first-ranked product is listed above the second", tops[0] < tops[1])

        val product: RecommendedProduct = ranked.first().first
        rule.onNodeWithText(product.name).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Add to routine").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(product.subtitle).assertExists()

        // Drains any activities started earlier, so the next entry read is the one the store
        // button launches.
        while (shadowOf(app).nextStartedActivity != null) Unit
        rule.onNodeWithText("Buy on Amazon").performScrollTo().performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The store button opens a VIEW intent on the product's own URL.
        assertEquals(Uri.parse(product.amazonUrl), started.data)

        rule.onNodeWithText("Add to routine").performScrollTo().performClick()
        rule.waitForIdle()
        // Adding shows a toast naming the product and the morning routine, then returns to the
        // list.
        assertEquals("${product.name} added to your morning routine!", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Your product matches").assertExists()
    }
}

/**
 * The branches of IndianClinicalProductCatalog.rankProductsForPatient, read through rank order and
 * the reason text each product gets.
 */
class ProductRankingTest {
    /**
     * All three inputs default to null, which exercises the fallbacks for a missing scan, quiz and
     * follow-up.
     */
    private fun rank(scan: ScanAnalysisRecord? = null, quiz: SkinIntakeQuizData? = null, followUp: ClinicalFollowUpAnswers? = null) =
        IndianClinicalProductCatalog.rankProductsForPatient(scan, quiz, followUp)

    /**
     * first throws if the id is missing, so a product dropped from the ranking fails loudly
     * instead of comparing null.
     */
    private fun List<Pair<RecommendedProduct, String>>.reasonOf(id: String) = first { it.first.id == id }.second
    /**
     * Returns −1 for a missing id, which would make a "ranked higher" check pass by accident.
     */
    private fun List<Pair<RecommendedProduct, String>>.positionOf(id: String) = indexOfFirst { it.first.id == id }

    private fun scan(scores: SkinHealthScores = SkinHealthScores(), chinLesions: Int = 0) = ScanAnalysisRecord(
        id = "scan", photoUri = "", isBaseline = true, scanNumber = 1, overallSummary = "", poreObservation = "",
        rednessObservation = "", breakoutObservation = "", textureObservation = "", oilBalanceObservation = "",
        recommendedActives = emptyList(), routineRecommendations = emptyList(), skinHealthScores = scores,
        detectedLesions = List(chinLesions) {
            // Every lesion is a grade 2 papule on the chin, so only the count varies between
            // cases.
            DetectedSkinLesion(
                id = "l$it", index = it, lesionType = "papule", displayName = "Papule", severityGrade = 2,
                severityLabel = "Moderate", facialRegion = "chin", regionDisplayName = "Chin", box2d = listOf(0, 0, 1, 1),
                clinicalDescription = "", primaryActive = "", amAction = "", pmAction = ""
            )
        }
    )

    @Test
    fun withoutAnswersEveryProductIsRankedAndShowsItsFirstTwoReasonsWithQuizText() {
        val ranked = rank(quiz = SkinIntakeQuizData(ageGroup = "25–34", skinType = "Oily", climate = "Hot / Humid"))
        // No product is filtered out; all of them are ranked.
        assertEquals(IndianClinicalProductCatalog.allProducts.size, ranked.size)
        // 50 + acne 35 + PIH 32 + oil 28 = 145 is the highest weight; ties keep catalogue order.
        assertEquals("ind_cleanser_ahaglow", ranked.first().first.id)
        assertEquals(
            "Matched to your India cohort (25–34) & Acne Score (30/100) • Prevents & fades Indian skin PIH dark marks (Tone score: 25/100)",
            ranked.reasonOf("ind_spf_acneuv")
        )
        assertEquals("Controls sebum & unclogs pores (30/100) in Hot / Humid weather", ranked.reasonOf("ind_serum_ordinary_nia").substringAfter(" • "))
        // A product with no matching reason gets the generic text built from skin type and age
        // group.
        assertEquals("Dermatologist-vetted for Oily skin (25–34 • India)", ranked.reasonOf("ind_scalp_8xkt"))
    }

    @Test
    fun dandruffAnswerSetsFungalWeightOnScalpProducts() {
        val plain = rank()
        val flagged = rank(followUp = ClinicalFollowUpAnswers(hasScalpDandruffOrItchyForehead = true))
        assertTrue(flagged.positionOf("ind_scalp_8xkt") < plain.positionOf("ind_scalp_8xkt"))
        // The dandruff answer moves the scalp product up and gives it the fungal reason, which
        // quotes a forehead spot count of 0 when there is no scan.
        assertEquals("Targets scalp-to-forehead dandruff/fungal bumps (0 forehead spots)", flagged.reasonOf("ind_scalp_8xkt"))
        val top = flagged.first().first.clinicalClusters
        assertTrue(top.contains("fungal_folliculitis") || top.contains("hair_scalp_dandruff"))
    }

    @Test
    fun twoChinLesionsTurnOnJawlineCare() {
        val jawline = "Targets deep jawline/chin hormonal breakouts"
        // One chin lesion is not enough; the jawline reason starts at two.
        assertFalse(rank(scan(chinLesions = 1)).reasonOf("ind_rx_aziderm20").contains(jawline))
        assertTrue(rank(scan(chinLesions = 2)).reasonOf("ind_rx_aziderm20").contains(jawline))
    }

    @Test
    fun shavingBumpsAnswerBoostsBeardFolliculitisProducts() {
        val beard = "Clears facial hair / shaving folliculitis without ingrown irritation"
        assertFalse(rank().reasonOf("ind_rx_clindac").contains(beard))
        val flagged = rank(followUp = ClinicalFollowUpAnswers(hasFacialHairOrShavingBumps = true))
        assertTrue(flagged.reasonOf("ind_rx_clindac").contains(beard))
        // The shaving answer both adds the beard reason and ranks the product higher than without
        // it.
        assertTrue(flagged.positionOf("ind_rx_clindac") < rank().positionOf("ind_rx_clindac"))
    }

    @Test
    fun noDarkMarksAnswerWithLowDarkSpotsDropsThePihBoost() {
        val lowSpots = scan(SkinHealthScores(darkSpots = 15))
        // Without answers, a dark-spot score of 15 still earns the PIH reason.
        assertEquals("Prevents & fades Indian skin PIH dark marks (Tone score: 15/100)", rank(lowSpots).reasonOf("ind_rx_kojivit"))
        assertEquals(
            "Dermatologist-vetted for Combination skin (18–24 • India)",
            rank(lowSpots, followUp = ClinicalFollowUpAnswers(leavesDarkBrownMarksAfterHealing = false)).reasonOf("ind_rx_kojivit")
        )
    }

    @Test
    fun notImprovingEscalatesPharmacyProductsAndAcneCareDespiteLowScore() {
        val lowAcne = scan(SkinHealthScores(acne = 10))
        // The not-improving check-in forces the escalation reason on pharmacy products and the
        // acne reason even at an acne score of 10.
        val escalated = rank(lowAcne, followUp = ClinicalFollowUpAnswers(recentCheckInStatus = "not_improving"))
        assertEquals("Escalated clinical pharmacy formula for stubborn breakouts", escalated.reasonOf("ind_moist_physiogel"))
        assertEquals("Matched to your India cohort (18–24) & Acne Score (10/100)", escalated.reasonOf("rec_cleanser_bha").substringBefore(" • "))
        assertFalse(rank(lowAcne).reasonOf("rec_cleanser_bha").contains("Acne Score"))
    }

    @Test
    fun tightSkinRepairsBarrierAndPenalisesHarshActives() {
        val plain = rank()
        val dry = rank(followUp = ClinicalFollowUpAnswers(skinFeelsTightOrPeeling = true))
        // Adaferin and Deriva CMS carry the same clusters; only Adaferin is on the penalty list.
        assertTrue(plain.positionOf("ind_rx_adaferin") < plain.positionOf("ind_rx_derivacms"))
        assertTrue(dry.positionOf("ind_rx_adaferin") > dry.positionOf("ind_rx_derivacms"))
        // The dry-skin answer adds the barrier reason, quoting the default hydration of 58.
        assertEquals("Repairs tight/peeling skin barrier (Hydration: 58/100)", dry.reasonOf("rec_cleanser_1"))
    }

    @Test
    fun tabletsAreBoostedFromAcneScoreThirty() {
        val tablet = "Internal dermatological tablet support • Direct Tata 1mg link"
        // The tablet boost starts at an acne score of exactly 30: 29 gives no tablet reason, 30
        // does.
        assertFalse(rank(scan(SkinHealthScores(acne = 29))).reasonOf("ind_tab_limcee").contains(tablet))
        assertTrue(rank(scan(SkinHealthScores(acne = 30))).reasonOf("ind_tab_limcee").contains(tablet))
    }
}
