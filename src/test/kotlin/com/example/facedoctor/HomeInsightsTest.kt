/*
 * Drives the real activity over storage that is cleared before each test. Each test writes a
 * profile or scans through PersistentSkinStorage and then checks how Home reacts. It also follows
 * the comparison card into the Compare tab and the Insights bar into Trends. The scans are built
 * by a helper that fills only the fields these screens read.
 */
package com.example.facedoctor

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.model.UserProfile
import com.example.facedoctor.data.repository.PersistentSkinStorage
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeInsightsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        PersistentSkinStorage.clearAllData(context)
        rule.waitForIdle()
    }

    /**
     * The photo path points to a file that does not exist. Scan number 1 becomes the baseline, and
     * only the overall score varies between scans.
     */
    private fun scan(id: String, number: Int, date: String, overall: Int) = ScanAnalysisRecord(
        id = id, dateFormatted = date, photoUri = "/missing/$id.jpg", isBaseline = number == 1, scanNumber = number,
        overallSummary = "", poreObservation = "", rednessObservation = "", breakoutObservation = "",
        textureObservation = "", oilBalanceObservation = "", recommendedActives = emptyList(),
        routineRecommendations = emptyList(), skinHealthScores = SkinHealthScores(overall = overall)
    )

    @Test
    fun homeWithoutScansGreetsTheProfileAndPromptsTheFirstScan() {
        // The profile is saved after the activity has started, so the greeting proves that Home
        // reacts to stored changes.
        PersistentSkinStorage.saveUserProfile(context, UserProfile(name = "Anaya"))
        rule.onNodeWithText("Hello, Anaya").assertExists()
        rule.onNodeWithText("Take your first skin scan").assertExists()
        rule.onNodeWithText("Start scan").assertExists()
        rule.onNodeWithText("Your progress").assertDoesNotExist()
    }

    @Test
    fun comparisonCardOpensTheCompareTabAndTheBarOpensTrends() {
        // Two scans, 64 and then 78, give Home a latest scan and a comparison. The assertions
        // below expect 78 as the shown score and Feb 9 as the latest date.
        PersistentSkinStorage.saveScanRecord(context, scan("first", 1, "Jan 5, 2025", 64))
        PersistentSkinStorage.saveScanRecord(context, scan("second", 2, "Feb 9, 2025", 78))

        rule.onNodeWithText("78").assertExists()
        rule.onNodeWithText("Latest scan · Feb 9, 2025").assertExists()
        // The card lies below the fold of Robolectric's small screen, so its click action is invoked directly.
        rule.onNodeWithText("Today · Jan 5, 2025 → Feb 9, 2025").performSemanticsAction(SemanticsActions.OnClick)

        rule.onNodeWithText("Compare").assertIsSelected()
        rule.onNodeWithText("Jan 5, 2025").assertExists()
        rule.onNodeWithText("Feb 9, 2025").assertExists()

        // Opening Insights from the bar must select Trends. That tab shows the Breakouts metric
        // and not the baseline date that Compare showed.
        rule.onNodeWithText("Insights").performClick()
        rule.onNodeWithText("Trends").assertIsSelected()
        rule.onNodeWithText("Breakouts").assertExists()
        rule.onNodeWithText("↓ - 60%").assertExists()
        rule.onNodeWithText("Jan 5, 2025").assertDoesNotExist()
    }
}
