/*
 * Saves one fixed scan record through PersistentSkinStorage before each test, shows
 * SkinTodayScreen for a chosen scan id, and checks the text that record should produce. saveRecord
 * clears storage, writes a small PNG to the cache directory and saves a record whose photoUri is
 * that file's path. showSkinToday then replaces the activity's content with the screen. The first
 * test checks the scores, chips and deltas and opens a lesion's detail card from its chip. The
 * second test shows that an unknown id still renders the saved record, and that answering a
 * follow-up question updates both followUpFlow and SharedPreferences.
 */
package com.example.facedoctor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.model.ClinicalGagsAssessment
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.GagsRegionalScore
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinAgeRange
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.theme.FaceDoctorTheme
import com.example.facedoctor.ui.screens.SkinTodayScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * SkinToday on a record saved through PersistentSkinStorage. Navigation reaches SkinToday only at
 * the end of a real scan (the lead's end-to-end test), so the screen is set as MainActivity's
 * content after MainActivity has initialised storage.
 */
@RunWith(AndroidJUnit4::class)
class SkinTodayTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Set in saveRecord; the second test reuses it to open the SharedPreferences file directly.
     */
    private lateinit var context: Context

    @Before
    fun saveRecord() {
        context = rule.activity.applicationContext
        // Clearing first makes scan-2 the only stored scan, and therefore also the latest one that
        // the unknown-id test expects to fall back to.
        PersistentSkinStorage.clearAllData(context)
        // The record stores this file's absolute path as photoUri, so the screen gets a real image
        // it can decode.
        val photo = File(context.cacheDir, "skin_today_face.png")
        photo.outputStream().use {
            // A 300×400 bitmap filled with one flat colour is enough to be a valid photo; the
            // quality argument has no effect on PNG, which is lossless.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 160, 140)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        PersistentSkinStorage.saveScanRecord(context, record(photo.absolutePath))
    }

    /**
     * setContent on the UI thread swaps the whole composition, so navigation is bypassed; the five
     * empty lambdas are callbacks whose effects these tests never check.
     */
    private fun showSkinToday(scanId: String) {
        rule.runOnUiThread {
            rule.activity.setContent {
                FaceDoctorTheme { SkinTodayScreen(scanId, {}, {}, {}, {}, {}) }
            }
        }
        // Waits for composition and any record loading to settle before a test starts asserting.
        rule.waitForIdle()
    }

    /**
     * Requiring a click action picks the chip rather than a plain, non-clickable text node with
     * the same region label.
     */
    private fun chip(region: String) = rule.onNode(hasText(region) and hasClickAction())

    @Test
    fun showsTheSavedRecordAndALesionChipOpensItsDetailCard() {
        showSkinToday("scan-2")
        // Each expected string comes from the record built below: 72 is skinHealthScores.overall,
        // "Skin age 24–28" is SkinAgeRange(24, 28), "18 • Moderate" is the GAGS globalScore and
        // severityLevel, and "-3" is breakoutsDelta.
        rule.onNodeWithText("72").assertExists()
        rule.onNodeWithText("Skin age 24–28").assertExists()
        chip("Left Cheek").assertExists()
        chip("Forehead").assertExists()
        rule.onNodeWithText(VERDICT).assertExists()
        rule.onNodeWithText("18 • Moderate").assertExists()
        rule.onNodeWithText("-3").assertExists()
        rule.onNodeWithText("Fewer papules on the forehead.").assertExists()

        // The description must be absent before the click, so finding it afterwards proves the
        // chip opened the card.
        rule.onNodeWithText(LEFT_CHEEK_DESCRIPTION).assertDoesNotExist()
        // performScrollTo scrolls only the closest scroll parent: the page for the chip row.
        rule.onNode(hasScrollToIndexAction()).performScrollTo()
        chip("Left Cheek").performClick()
        rule.waitForIdle()
        // The card title joins regionDisplayName and displayName with a bullet.
        rule.onNodeWithText("Left Cheek • Inflamed papule").assertExists()
        rule.onNodeWithText(LEFT_CHEEK_DESCRIPTION).assertExists()
    }

    @Test
    fun unknownIdFallsBackToLatestAndAFollowUpAnswerIsSaved() {
        // No record has this id, yet the saved record's verdict is still expected on screen.
        showSkinToday("no-such-scan")
        rule.onNodeWithText(VERDICT).assertExists()
        // Precondition: the answer starts false, so a true value later can only come from the
        // click.
        assertEquals(false, PersistentSkinStorage.followUpFlow.value.hasDeepPainfulJawlineBumps)

        val question = rule.onNodeWithText("Deep, painful bumps along the jawline?")
        question.performScrollTo().performClick()
        // Polls the flow for up to 5 seconds instead of asserting at once, so the check still
        // passes if the update lands after performClick returns.
        rule.waitUntil(5_000) { PersistentSkinStorage.followUpFlow.value.hasDeepPainfulJawlineBumps }
        question.assertIsOn()
        // The file name and key must match the ones PersistentSkinStorage writes; the answers are
        // stored as JSON text, hence the search for the serialized field.
        val stored = context.getSharedPreferences("face_doctor_storage", Context.MODE_PRIVATE)
            .getString("key_follow_up_answers", null)
        assertTrue(stored!!.contains("\"hasDeepPainfulJawlineBumps\":true"))
    }

    /**
     * Box coordinates, scores and deltas are arbitrary, but every value the tests assert on is set
     * here.
     */
    private fun record(photoPath: String) = ScanAnalysisRecord(
        id = "scan-2",
        photoUri = photoPath,
        isBaseline = false,
        scanNumber = 2,
        overallSummary = "Mild inflammatory acne.",
        poreObservation = "Enlarged pores on the nose.",
        rednessObservation = "Redness around the papules.",
        breakoutObservation = "Two papules.",
        textureObservation = "Slightly uneven.",
        oilBalanceObservation = "Oily T-zone.",
        recommendedActives = listOf("Niacinamide"),
        routineRecommendations = listOf("Gentle cleanser"),
        breakoutsDelta = -3,
        rednessDelta = 1,
        whatChanged = "Fewer papules on the forehead.",
        detectedLesions = listOf(
            lesion("l1", 0, "forehead", "Forehead", listOf(150, 400, 220, 470), "Small closed comedone."),
            lesion("l2", 1, "left_cheek", "Left Cheek", listOf(550, 250, 620, 320), LEFT_CHEEK_DESCRIPTION)
        ),
        gagsAssessment = ClinicalGagsAssessment(
            globalScore = 18,
            severityLevel = "Moderate",
            clinicalClassification = "Moderate inflammatory acne",
            dermatologistSummary = "Papules on forehead and cheek.",
            requiresMedicalReferral = false,
            regionalScores = listOf(GagsRegionalScore("forehead", "Forehead", 2, 2, 4, 1)),
            primaryTreatmentPath = "Topical"
        ),
        skinHealthScores = SkinHealthScores(overall = 72, acne = 40, pores = 35, redness = 20, darkSpots = 15, hydration = 60),
        skinAgeRange = SkinAgeRange(24, 28),
        doctorVerdictSummary = VERDICT
    )

    /**
     * Both lesions share the display name "Inflamed papule", so their detail cards differ only by
     * region and description.
     */
    private fun lesion(id: String, index: Int, region: String, regionName: String, box: List<Int>, description: String) =
        DetectedSkinLesion(
            id = id, index = index, lesionType = "papule", displayName = "Inflamed papule", severityGrade = 2,
            severityLabel = "Grade 2", facialRegion = region, regionDisplayName = regionName, box2d = box,
            clinicalDescription = description, primaryActive = "Adapalene 0.1%", amAction = "Sunscreen", pmAction = "Adapalene"
        )

    /**
     * Shared by the record and the assertions, so the expected text cannot drift from the saved
     * data.
     */
    private companion object {
        const val VERDICT = "Your acne is mild and responds well to a simple routine."
        const val LEFT_CHEEK_DESCRIPTION = "A red, tender papule on the left cheek."
    }
}
