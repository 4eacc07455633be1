/*
 * Drives the ingredient checker twice, once through the app's screens and once by calling
 * InciComedogenicityEngine.analyzeIngredients directly. The UI test starts from cleared storage,
 * opens the checker from the product list, analyses the night-cream preset, then replaces the name
 * and list fields with a short typed list and analyses again. The direct tests pin the numbers
 * behind those screens: the points taken off per rating, the verdict thresholds, how duplicates
 * are counted, how raw text is split into names and matched, and the cap on unlisted names.
 */
package com.example.facedoctor

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.clinical.InciComedogenicityEngine
import com.example.facedoctor.data.repository.PersistentSkinStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * From the product list to the ingredient checker: the night-cream preset and a typed clean list.
 */
@RunWith(AndroidJUnit4::class)
class IngredientTest {
    /**
     * Launches MainActivity for each test, so the Compose tree under test is the real app.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun reset() {
        // Wipes everything PersistentSkinStorage holds, so profile or scan data saved by an
        // earlier test cannot change what the screens show.
        PersistentSkinStorage.clearAllData(ApplicationProvider.getApplicationContext<Application>())
    }

    /**
     * The button can sit below the fold once results are long, so it is scrolled into view first.
     * waitForIdle lets the new result be composed before the caller asserts on it.
     */
    private fun analyse() {
        rule.onNodeWithText("Analyse ingredients").performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun nightCreamPresetIsFlaggedAndTypedCleanListScoresClean() {
        // Several nodes can read "Products"; also requiring a click action picks the navigation
        // entry and not a heading.
        rule.onNode(hasText("Products") and hasClickAction()).performScrollTo().performClick()
        // Screens change asynchronously, so each step waits up to five seconds for the next
        // screen's text before going on.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Check ingredients").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Check ingredients").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Ingredient checker").fetchSemanticsNodes().isNotEmpty() }

        // Picking the preset fills the name and ingredient fields that are later cleared by tag.
        rule.onNode(hasText("Heavy Pore-Clogging Night Cream") and hasClickAction()).performScrollTo().performClick()
        analyse()
        rule.onNodeWithText("0/100").assertExists()
        rule.onNodeWithText("High Pore-Clogging Hazard").assertExists()
        for (name in listOf("Isopropyl Myristate", "Laureth-4", "Myristyl Myristate", "Cocos Nucifera (Coconut) Oil", "Ethylhexyl Palmitate", "Stearic Acid")) {
            rule.onNodeWithText(name).assertExists()
        }
        // Three of the six flagged names carry the top rating, and each shows its own "Rating 5/5"
        // label.
        assertEquals(3, rule.onAllNodesWithText("Rating 5/5").fetchSemanticsNodes().size)
        // Fragrance is not one of the flagged names checked above, but it still has to appear
        // somewhere on the result.
        rule.onNodeWithText("Fragrance").assertExists()

        // The preset left text in both fields, and performTextInput adds to existing text, so each
        // field is cleared before typing.
        rule.onNodeWithTag("productName").performTextClearance()
        rule.onNodeWithTag("productName").performTextInput("My moisturiser")
        rule.onNodeWithTag("ingredientList").performTextClearance()
        rule.onNodeWithTag("ingredientList").performTextInput("water, glycerin, niacinamide")
        analyse()
        rule.onNodeWithText("100/100").assertExists()
        rule.onNodeWithText("Clean & Non-Comedogenic").assertExists()
        // With nothing flagged, the pore-clogging section is not drawn at all, not merely left
        // empty.
        assertTrue(rule.onAllNodesWithText("Pore-clogging ingredients").fetchSemanticsNodes().isEmpty())
    }
}

/**
 * Scoring and matching rules of InciComedogenicityEngine.analyzeIngredients.
 */
class IngredientAnalysisTest {
    /**
     * The product name defaults to "P" because most cases here check only scoring and matching.
     */
    private fun analyse(text: String, name: String = "P") = InciComedogenicityEngine.analyzeIngredients(name, text)

    @Test
    fun penaltyPerRatingDecidesScoreAndVerdictWhileAdviceFollowsWorstRating() {
        // One moderate entry takes 12 points off (100 to 88). The advice names it in the
        // mild-to-moderate wording.
        val moderate = analyse("Stearic Acid")
        assertEquals(88, moderate.overallSafetyScore)
        assertEquals("Low to Moderate Comedogenic Risk", moderate.overallVerdict)
        assertTrue(moderate.dermatologistAdvice.startsWith("This formula contains mild-to-moderate pore-clogging agents (Stearic Acid)"))

        // A Rating 4 entry costs 20 (100 to 80). At 80 the verdict is still low to moderate, but
        // the advice switches to the warning form that quotes the rating.
        val oneHigh = analyse("Algae Extract")
        assertEquals(80, oneHigh.overallSafetyScore)
        assertEquals("Low to Moderate Comedogenic Risk", oneHigh.overallVerdict)
        assertTrue(oneHigh.dermatologistAdvice.startsWith("⚠️ This formula contains Algae Extract (Rating 4/5)"))

        // Laureth-4, one of the Rating 5 names in the preset, costs 30 on its own.
        assertEquals(70, analyse("Laureth-4").overallSafetyScore)

        // Two high-rated entries bring the score to 60, which is already in the high-hazard
        // verdict.
        val twoHigh = analyse("Cocoa Butter, Acetylated Lanolin")
        assertEquals(60, twoHigh.overallSafetyScore)
        assertEquals("High Pore-Clogging Hazard", twoHigh.overallVerdict)
    }

    @Test
    fun repeatedIngredientIsCountedEachTimeButFlaggedAndPenalisedOnce() {
        // Four tokens are scanned. The second Laureth-4 adds no second 30-point penalty (the score
        // stays 70), and the second Glycerin adds no second safe entry.
        val result = analyse("Laureth-4, Laureth-4, Glycerin, Glycerin")
        assertEquals(4, result.totalIngredientsScanned)
        assertEquals(1, result.flaggedComedogenicCount)
        assertEquals(70, result.overallSafetyScore)
        assertEquals(listOf("Glycerin"), result.safeIngredients.map { it.name })
    }

    @Test
    fun matchingIgnoresCaseQuotesAndShortTokensAndUsesStandardNamesAndSubstrings() {
        // The text mixes newline, semicolon and comma separators, a bullet, quotes and upper case.
        // "pH" is dropped as too short, leaving four scanned names. Glycine Soja Oil is reported
        // under its standard name, Soybean Oil, AQUA (WATER) is reported as Water, and Fragrance
        // has no entry, so it is listed as unlisted.
        val result = analyse("AQUA (WATER)\nGlycine Soja Oil; • \"Niacinamide\"; pH, Fragrance")
        assertEquals(4, result.totalIngredientsScanned)
        assertEquals(listOf("Soybean Oil"), result.flaggedIngredients.map { it.name })
        assertEquals(listOf("Water", "Niacinamide"), result.safeIngredients.map { it.name })
        assertEquals(listOf("Fragrance"), result.unlistedIngredients)

        // A shorter name inside a longer entry's name is another ingredient, not that entry.
        val shorterNames = analyse("Glyceryl Stearate, Lanolin")
        // Lanolin alone is not matched to Acetylated Lanolin, which costs points in the first
        // test, so this list scores a full 100.
        assertTrue(shorterNames.flaggedIngredients.isEmpty())
        assertEquals(100, shorterNames.overallSafetyScore)
    }

    @Test
    fun unlistedNamesAreCappedAtEightAndBlankNameGetsDefault() {
        // Ten unknown names are all counted as scanned, but only the first eight, in input order,
        // are returned. A whitespace-only product name falls back to the default title.
        val result = analyse((1..10).joinToString(", ") { "Unknown$it" }, name = " ")
        assertEquals(10, result.totalIngredientsScanned)
        assertEquals((1..8).map { "Unknown$it" }, result.unlistedIngredients)
        assertEquals("Scanned Cosmetic Product", result.productName)
    }
}
