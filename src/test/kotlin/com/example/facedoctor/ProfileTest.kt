/*
 * Checks the More tab and its privacy controls against PersistentSkinStorage. It covers quiz
 * answers appearing once saved, a free profile being upgraded to Premium, the model key being
 * saved trimmed, and Delete all data returning the app to its first-run home screen. Data is
 * written through the storage object on the UI thread, and waitForIdle lets the screens recompose
 * before assertions.
 */
package com.example.facedoctor

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.model.UserProfile
import com.example.facedoctor.data.repository.PersistentSkinStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun reset() {
        // Clears stored data before the activity's screens are checked; waitForIdle lets them pick
        // up the empty state.
        PersistentSkinStorage.clearAllData(context)
        rule.waitForIdle()
    }

    private fun openMore() {
        rule.onNodeWithText("More").performClick()
        rule.waitForIdle()
    }

    /**
     * Rows may be below the fold, so each is scrolled to before its existence is checked.
     */
    private fun show(text: String) = rule.onNodeWithText(text).performScrollTo().assertExists()

    @Test
    fun moreShowsTheQuizAnswersOnceTaken() {
        openMore()
        rule.onNodeWithText("Your intake quiz answers").assertDoesNotExist()

        rule.runOnUiThread {
            // Saved on the UI thread; waitForIdle afterwards lets the open More screen show the
            // answers without being reopened.
            PersistentSkinStorage.saveQuizData(
                context,
                SkinIntakeQuizData(
                    ageGroup = "25–34", primaryConcern = "Dark Spots & Marks", skinType = "Oily",
                    climate = "Hot & Humid / Tropical", isCompleted = true, parentAcneHistory = "Mother",
                    dietaryPattern = "Non-Vegetarian", dairyFrequency = "Heavy 3+", highSugarRefinedCarbs = "Weekly",
                    menstrualCycleStatus = "Pre-Period Flare", activeAcidCount = 2
                )
            )
        }
        rule.waitForIdle()
        listOf("25–34", "Dark Spots & Marks", "Oily", "Hot & Humid / Tropical", "Your intake quiz answers",
            "Mother", "Non-Vegetarian", "Heavy 3+", "Weekly", "Pre-Period Flare").forEach(::show)
    }

    @Test
    fun upgradeMakesTheProfilePremiumWithItsRenewalDate() {
        // UserProfile() is premium by default; start from a free profile to see what the upgrade changes.
        rule.runOnUiThread { PersistentSkinStorage.saveUserProfile(context, UserProfile(isPremium = false, renewalDate = "")) }
        openMore()
        show("Free plan")

        rule.onNodeWithText("Go Premium").performScrollTo().performClick()
        rule.onNodeWithText("Upgrade to Premium").performScrollTo().performClick()
        // The progress text shows at once, and the welcome message follows within ten seconds.
        rule.onNodeWithText("Activating your plan…").assertExists()
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Welcome to Premium!")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("Done").performScrollTo().performClick()
        show("Premium active • Renews Oct 26, 2027")
        // The stored profile flow must agree with what the screen shows.
        assertTrue(PersistentSkinStorage.userProfileFlow.value.isPremium)
    }

    @Test
    fun privacySavesTheTrimmedKeyAndDeleteAllStartsOver() {
        rule.runOnUiThread { PersistentSkinStorage.saveQuizData(context, SkinIntakeQuizData(isCompleted = true)) }
        openMore()
        rule.onNodeWithText("Data privacy").performScrollTo().performClick()

        // The only text field on the privacy screen gets a key padded with spaces on both sides.
        rule.onNode(hasSetTextAction()).performTextInput("  test-model-key  ")
        rule.onNodeWithText("Save key").performScrollTo().performClick()
        assertEquals("test-model-key", PersistentSkinStorage.getGeminiApiKey(context))

        rule.onNodeWithText("Delete all data").performScrollTo().performClick()
        // Deleting needs a second tap on the confirmation button.
        rule.onNodeWithText("Delete").performClick()
        rule.waitForIdle()
        assertFalse(PersistentSkinStorage.quizFlow.value.isCompleted)

        rule.onNodeWithText("Home").performClick()
        show("Take your first skin scan")
        rule.onNodeWithText("Start scan").performScrollTo().performClick()
        // Deletion reset the completed quiz, so starting a scan opens the intake quiz again.
        rule.onNodeWithText("Skin Intake Quiz").assertExists()
    }
}
