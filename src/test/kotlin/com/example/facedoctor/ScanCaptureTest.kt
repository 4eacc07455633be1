/*
 * Drives the scanner from Home with the quiz saved as done, feeding photos through the gallery
 * because no camera binds under Robolectric. photo writes a JPEG of a skin-coloured oval into the
 * cache directory. pickFromGallery clicks the gallery button, takes the GET_CONTENT request the
 * activity started and answers it with that file's Uri, then waits for the "Use photo" button.
 * Each angle must be accepted before the title moves on, so the steps run front, right cheek, left
 * cheek.
 */
package com.example.facedoctor

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.repository.PersistentSkinStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The scanner's own rules, entered from Home with the quiz done: no camera device (Robolectric) still
 * leaves the gallery; the three angles in turn, Retake, Back to an angle already taken; Analyzing
 * receives all three. Quiz → scanner → results is ScanFlowTest's path.
 */
@RunWith(AndroidJUnit4::class)
class ScanCaptureTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the application context is read when it is used rather than at construction.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun resetStorage() {
        // Clears scans and quiz answers, so the quiz saved in the test is the only state.
        PersistentSkinStorage.clearAllData(context)
    }

    /**
     * Polls the semantics tree for up to 10 s until any node shows the text.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun withoutACameraDeviceTheScannerTakesThreeGalleryPhotosWithRetakeAndBackThenOpensAnalyzing() {
        // A completed quiz lets Start scan go straight to the scanner, as the assertion below
        // checks.
        PersistentSkinStorage.saveQuizData(context, SkinIntakeQuizData(isCompleted = true))
        // With the permission granted, the only thing missing is the camera device itself.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("Start scan").performClick()
        waitForText("Front face")
        assertTrue(rule.onAllNodesWithText("Skin Intake Quiz").fetchSemanticsNodes().isEmpty())
        // Robolectric has no camera: binding fails and the scanner says so instead of crashing.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Camera unavailable", substring = true).fetchSemanticsNodes().isNotEmpty() }

        pickFromGallery(photo("front", Color.rgb(205, 160, 130)))
        rule.onNodeWithText("Use photo").performClick()

        waitForText("Right cheek")
        pickFromGallery(photo("right", Color.rgb(190, 145, 115)))
        // Retake drops the picked photo: "Use photo" must vanish before another photo is picked.
        rule.onNodeWithText("Retake").performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("Use photo").fetchSemanticsNodes().isEmpty())
        pickFromGallery(photo("right2", Color.rgb(195, 150, 120)))
        rule.onNodeWithText("Use photo").performClick()

        waitForText("Left cheek")
        // The Back arrow from Left cheek returns to the Right cheek angle.
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Right cheek")
        // Going back shows the photo already taken for that angle, ready to keep.
        rule.onNodeWithText("Use photo").performClick()
        waitForText("Left cheek")
        pickFromGallery(photo("left", Color.rgb(200, 155, 125)))
        rule.onNodeWithText("Use photo").performClick()

        // Analyzing got all three angles: its checklist takes the multi-angle wording.
        waitForText("Verifying facial contours & 3-angle alignment")
    }

    /**
     * Writes a 720x960 JPEG at quality 90, with a dark background and one oval in the given skin
     * colour; the different colours keep the files distinct.
     */
    private fun photo(name: String, skin: Int): File {
        val bitmap = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(60, 70, 80))
        canvas.drawOval(120f, 140f, 600f, 860f, Paint().apply { color = skin })
        return File(context.cacheDir, "$name.jpg").apply {
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }

    private fun pickFromGallery(file: File) {
        rule.onNodeWithContentDescription("Pick from Gallery").performClick()
        rule.waitForIdle()
        val shadowActivity = shadowOf(rule.activity)
        // The gallery click must have started a GET_CONTENT request for a result.
        val request = shadowActivity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Answers that request with RESULT_OK and the file's Uri, as if the user had chosen it.
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitForText("Use photo")
    }
}
