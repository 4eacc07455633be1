/*
 * Runs the scan end to end through MainActivity on photos made from drawTestFace. The order-0 rule
 * clears storage before the order-1 Compose rule launches the activity. pickFromGallery answers
 * each angle's gallery request with a file and accepts it, and the waits poll semantics matchers
 * for up to 60 s, or 120 s for results. The first test reads the saved record from
 * PersistentSkinStorage, checks the screen against it, then scans the clear face to compare with
 * the baseline. The second checks that a failed analysis saves nothing and that Retake goes back
 * to the first angle.
 */
package com.example.facedoctor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.repository.PersistentSkinStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The scan job through MainActivity: Home → quiz → scanner (three gallery photos the test makes) →
 * analysis on the device → SkinToday; a follow-up scan without the quiz and with deltas; a tiny
 * photo stopped by the quality gate. A phone-sized screen: on Robolectric's default 320x470 dp the
 * analysis error card squeezes "Retake Photo" to zero height.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ScanFlowTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Order 0 wraps outside the Compose rule, so storage is empty before MainActivity starts.
     */
    @get:Rule(order = 0)
    val freshStorage = object : ExternalResource() {
        override fun before() = PersistentSkinStorage.clearAllData(ApplicationProvider.getApplicationContext())
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls until at least one node matches; a timeout fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 60_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Writes the bitmap as a quality-95 JPEG in the cache directory.
     */
    private fun photo(name: String, bitmap: Bitmap): File =
        File(context.cacheDir, "$name.jpg").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }

    /** Picks each file from the gallery for the scanner's current angle and accepts it with "Use photo". */
    private fun pickFromGallery(vararg files: File) {
        // The i-th file is meant for step i + 1 of 3, so the loop waits for that step label first.
        for ((i, file) in files.withIndex()) {
            waitFor(hasText("Step ${i + 1} of 3"))
            rule.onNodeWithContentDescription("Pick from Gallery").performClick()
            rule.waitForIdle()
            val shadow = shadowOf(rule.activity)
            // Drains started activities until a GET_CONTENT request turns up. If the queue empties
            // first, the sequence ends and first throws.
            val request = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // The click action tells the button apart from any other text reading "Use photo".
            waitFor(hasText("Use photo") and hasClickAction())
            rule.onNode(hasText("Use photo") and hasClickAction()).performClick()
        }
    }

    private fun waitForResults() = waitFor(hasText("Your Skin Today"), timeoutMs = 120_000)

    @Test
    fun firstScanShowsTheSavedRecordAndAFollowUpSkipsTheQuizAndShowsDeltas() {
        val spotted = photo("spotted", drawTestFace(spots = true))
        val clear = photo("clear", drawTestFace(spots = false))

        rule.onNodeWithText("Start scan").performClick()
        waitFor(hasText("Skin Intake Quiz"))
        // The ancestor tag narrows the match to the Yes of the usesWheyProtein question.
        rule.onNode(hasText("Yes") and hasAnyAncestor(hasTestTag("usesWheyProtein"))).performScrollTo().performClick()
        rule.onNodeWithText("Heavy 3+").performScrollTo().performClick()
        rule.onNodeWithText("Save & Start Scan").performScrollTo().performClick()
        // The saved answers must show up in quizFlow once the button is pressed.
        with(PersistentSkinStorage.quizFlow.value) { assertTrue(isCompleted && usesWheyProtein && dairyFrequency == "Heavy 3+") }

        // The same spotted face is used for all three angles.
        pickFromGallery(spotted, spotted, spotted)
        waitForResults()

        val first = PersistentSkinStorage.getLatestScan()!!
        assertTrue(first.isBaseline && first.isMultiAngleScan && first.detectedLesions.isNotEmpty())
        assertTrue(File(first.photoUri).exists())
        // The whey answer given in the quiz must surface as whey advice in the etiology.
        assertTrue(first.clinicalEtiology!!.whatToStopProtocol.any { it.startsWith("STOP whey protein") })
        // The overall score must appear next to " / 100".
        rule.onNode(hasText("${first.skinHealthScores.overall}") and hasAnySibling(hasText(" / 100"))).assertExists()
        rule.onNodeWithText("${first.detectedLesions.size} Areas Identified").assertExists()
        val lesion = first.detectedLesions.first()
        // Opening the first lesion's region shows a detail view titled with region • lesion name,
        // plus its description.
        rule.onAllNodes(hasText(lesion.regionDisplayName) and hasClickAction()).onFirst().performScrollTo().performClick()
        rule.onNodeWithText("${lesion.regionDisplayName} • ${lesion.displayName}").assertExists()
        rule.onNodeWithText(lesion.clinicalDescription).assertExists()

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Scan my face").performClick()
        waitFor(hasText("Step 1 of 3"))
        assertTrue(rule.onAllNodesWithText("Skin Intake Quiz").fetchSemanticsNodes().isEmpty())
        pickFromGallery(clear, clear, clear)
        // Waiting for a second stored scan makes getLatestScan return the new record rather than
        // the baseline.
        rule.waitUntil(120_000) { PersistentSkinStorage.getAllScans().size == 2 }
        waitForResults()

        val second = PersistentSkinStorage.getLatestScan()!!
        assertFalse(second.isBaseline)
        assertEquals(first.photoUri, second.previousPhotoUri)
        // The breakouts delta is the change in acne score. The clear face scores lower on acne, so
        // the delta must be negative.
        val breakouts = second.skinHealthScores.acne - first.skinHealthScores.acne
        assertEquals(breakouts, second.breakoutsDelta)
        assertTrue("fewer spots on the clear face: $breakouts", breakouts < 0)
        rule.onNodeWithText("SINCE YOUR BASELINE").performScrollTo()
        // The negative delta is shown beside the Breakouts label.
        rule.onNode(hasText("$breakouts") and hasAnySibling(hasText("Breakouts"))).assertExists()
        rule.onNodeWithText(second.whatChanged!!).assertExists()
    }

    @Test
    fun tinyPhotoGivesTheLowResolutionMessageAndRetakeReturnsToTheScanner() {
        PersistentSkinStorage.saveQuizData(context, SkinIntakeQuizData(isCompleted = true))
        // Scaled down to 180x225, below the resolution the quality gate accepts.
        val tiny = photo("tiny", Bitmap.createScaledBitmap(drawTestFace(spots = false), 180, 225, true))

        rule.onNodeWithText("Start scan").performClick()
        pickFromGallery(tiny, tiny, tiny)
        waitFor(hasText("Analysis Interrupted"))
        rule.onNodeWithText("Resolution is too low", substring = true).assertExists()
        rule.onNodeWithText("Retry Analysis").assertExists()
        // A failed analysis must store no scan.
        assertTrue(PersistentSkinStorage.getAllScans().isEmpty())

        // Retake returns to the scanner at its first angle.
        rule.onNodeWithText("Retake Photo").performClick()
        waitFor(hasContentDescription("Pick from Gallery"))
        rule.onNodeWithText("Step 1 of 3").assertExists()
    }
}
