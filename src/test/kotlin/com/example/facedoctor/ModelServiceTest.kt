/*
 * Runs the model-backed scan and chat against a local ModelServiceStandIn server. Before each
 * test, its key is saved and its address is put in the facedoctor.model.baseUrl system property;
 * both are undone afterwards. The tests check how the service tries candidate models in order,
 * maps the answer into a ScanAnalysisRecord, computes deltas for a follow-up, stops on a no-face
 * answer, and falls back to OnDeviceFaceAcneEngine and generateSmartFallbackResponse once the
 * server is closed. A second class runs the same server through MainActivity's three-angle scan
 * flow.
 */
package com.example.facedoctor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.clinical.ClinicalColorimetryEngine
import com.example.facedoctor.data.clinical.ClinicalGagsEngine
import com.example.facedoctor.data.clinical.OnDeviceFaceAcneEngine
import com.example.facedoctor.data.model.ChatConsultationMessage
import com.example.facedoctor.data.model.NoFaceDetectedException
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.model.UserProfile
import com.example.facedoctor.data.network.DirectGeminiVisionService
import com.example.facedoctor.data.network.askDrShrutiShah
import com.example.facedoctor.data.network.buildDeepClinicalRecord
import com.example.facedoctor.data.network.generateSmartFallbackResponse
import com.example.facedoctor.data.network.loadAndCompressImage
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.stubs.ModelServiceStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** DirectGeminiVisionService and askDrShrutiShah against the model-service stand-in in stubs/. */
@RunWith(AndroidJUnit4::class)
class ModelServiceTest {
    /**
     * The application context serves both as the storage owner and as the cache directory for test
     * photos.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new server per test instance, so the flags and the list of models asked start fresh for
     * each test.
     */
    private val standIn = ModelServiceStandIn()

    @Before
    fun pointAtStandIn() {
        PersistentSkinStorage.clearAllData(context)
        PersistentSkinStorage.saveGeminiApiKey(context, standIn.apiKey)
        // A system property is read here instead of a constructor argument, so it must be cleared
        // in stopStandIn or later tests would keep calling a closed server.
        System.setProperty("facedoctor.model.baseUrl", standIn.baseUrl)
    }

    @After
    fun stopStandIn() {
        standIn.close()
        System.clearProperty("facedoctor.model.baseUrl")
    }

    /**
     * Writes the bitmap into the cache directory as a JPEG at quality 92, giving the service a
     * real file to load through its URI or path.
     */
    private fun photo(name: String, bitmap: Bitmap = drawTestFace(spots = true)): File =
        File(context.cacheDir, "$name.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) } }

    private fun analyze(uri: String, baseline: ScanAnalysisRecord? = null) = runBlocking {
        // Each scan passes the same empty quiz. Only the baseline argument changes, and it decides
        // whether the result is a first scan or a follow-up.
        DirectGeminiVisionService.analyzePhoto(context, uri, null, null, SkinIntakeQuizData(), baseline)
    }

    private fun chat(line: String) = runBlocking {
        // A default profile and a one-message history holding only the user's line.
        askDrShrutiShah(UserProfile(), null, null, emptyList(), listOf(ChatConsultationMessage(sender = "user", text = line)))
    }

    @Test
    fun analysisTakesTheKnownModelsAnswerAndAFollowUpItsDeltas() {
        val uri = Uri.fromFile(photo("front")).toString()
        // The first analysis has no baseline, so it must come back as scan 1 with no deltas.
        val first = analyze(uri)
        // The first candidate is unknown to the stand-in (404), the second answers.
        assertEquals(DirectGeminiVisionService.CANDIDATE_MODELS.take(2), standIn.modelsAsked)
        val lesion = first.detectedLesions.single()
        assertEquals(ModelServiceStandIn.LESION_NAME, lesion.displayName)
        assertEquals("Left Cheek", lesion.regionDisplayName)
        // The box is passed through as the server gave it, in the four-number box2d layout.
        assertEquals(listOf(560, 300, 590, 330), lesion.box2d)
        assertEquals(2, lesion.severityGrade)
        assertEquals(ModelServiceStandIn.VERDICT, first.doctorVerdictSummary)
        assertEquals(4, first.gagsAssessment!!.globalScore) // left cheek: factor 2 x grade 2
        assertEquals(listOf("Stand-in AM cleanser", "Stand-in AM sunscreen"), first.routineRecommendations)
        // The overall score 74 comes from the server's answer and is not the on-device value.
        assertEquals(74, first.skinHealthScores.overall)
        assertTrue(first.isBaseline && first.itaColorimetry != null && first.clinicalEtiology != null)
        assertNull(first.breakoutsDelta)

        // Saved first so that the follow-up can read the earlier record from storage.
        PersistentSkinStorage.saveScanRecord(context, first)
        val second = analyze(uri, baseline = first)
        assertFalse(second.isBaseline)
        assertEquals(2, second.scanNumber)
        assertEquals(uri, second.previousPhotoUri)
        // The deltas follow the order breakouts, redness, texture, dark spots.
        assertEquals(listOf(-7, -4, 3, 0), listOf(second.breakoutsDelta, second.rednessDelta, second.textureDelta, second.darkSpotsDelta))
        assertEquals(ModelServiceStandIn.WHAT_CHANGED, second.whatChanged)
    }

    @Test
    fun noFaceFromTheModelStopsTheScan() {
        // The flag makes the server answer that no face is present; the service turns this into an
        // exception rather than a record.
        standIn.noFace = true
        val uri = Uri.fromFile(photo("noface")).toString()
        assertThrows(NoFaceDetectedException::class.java) { analyze(uri) }
    }

    @Test
    fun chatReplyTakesUpThePatientsLineCutToFiftyWords() {
        val reply = chat("Why do I get spots on my chin?")
        // The reply must echo the patient's line in quotes, as the server builds it.
        assertTrue(reply, reply.startsWith("[stand-in doctor] You said: \"Why do I get spots on my chin?\""))
        // Splitting on runs of whitespace counts words; the reply must stay within fifty.
        assertTrue(reply, reply.split(Regex("\\s+")).size <= 50)
        assertFalse(reply, reply.contains("fifty word limit"))
    }

    @Test
    fun withTheStandInStoppedBothFallBackToTheDevice() {
        // With the server closed, both calls fail to connect and take the on-device paths.
        standIn.close()
        val file = photo("offline")
        val record = analyze(file.absolutePath)
        // The bitmap is produced by the same loader the service uses, so the on-device engine sees
        // the same pixels and its scores and boxes must match exactly.
        val device = OnDeviceFaceAcneEngine.analyzeBitmap(DirectGeminiVisionService.loadAndCompressImage(context, file.absolutePath)!!.second)
        assertEquals(device.skinHealthScores, record.skinHealthScores)
        assertEquals(device.detectedLesions.map { it.box2d }, record.detectedLesions.map { it.box2d })
        assertTrue(record.detectedLesions.none { it.displayName == ModelServiceStandIn.LESION_NAME })

        val line = "My skin is very oily"
        // The chat fallback is called with the lowercased line, a default profile and no scan.
        assertEquals(DirectGeminiVisionService.generateSmartFallbackResponse(line.lowercase(), UserProfile(), null), chat(line))
    }

    @Test
    fun deviceFollowUpScoresItsDeltasAgainstTheBaseline() {
        // The baseline scores are fixed so each delta can be read by hand against the output
        // below.
        val baseline = ScanAnalysisRecord(
            id = "b", dateFormatted = "Jan 1, 2025", photoUri = "file:///b.jpg", isBaseline = true, scanNumber = 1,
            overallSummary = "", poreObservation = "", rednessObservation = "", breakoutObservation = "", textureObservation = "",
            oilBalanceObservation = "", recommendedActives = emptyList(), routineRecommendations = emptyList(),
            skinHealthScores = SkinHealthScores(overall = 60, acne = 40, pores = 30, redness = 35, darkSpots = 20, hydration = 60)
        )
        PersistentSkinStorage.saveScanRecord(context, baseline)
        // A face was found with no lesions; only the scores differ from the baseline.
        val output = OnDeviceFaceAcneEngine.OnDeviceAnalysisOutput(
            faceDetected = true, faceBox2d = listOf(110, 160, 890, 840), detectedLesions = emptyList(), zoneTelemetry = emptyMap(),
            skinHealthScores = SkinHealthScores(overall = 75, acne = 25, pores = 33, redness = 20, darkSpots = 14, hydration = 70),
            gagsAssessment = ClinicalGagsEngine.computeAssessment(emptyList()), itaColorimetry = ClinicalColorimetryEngine.computeFromRgb(224, 172, 140)
        )
        val record = DirectGeminiVisionService.buildDeepClinicalRecord(
            output, false, baseline, "s2", "Feb 1, 2025", "file:///t.jpg", "", null, false, SkinIntakeQuizData()
        )
        // Each delta is the new score minus the baseline score: acne 25 − 40 = −15 gives
        // breakouts, redness 20 − 35 = −15, pores 33 − 30 = 3 gives texture, dark spots 14 − 20 =
        // −6.
        assertEquals(listOf(-15, -15, 3, -6), listOf(record.breakoutsDelta, record.rednessDelta, record.textureDelta, record.darkSpotsDelta))
        assertEquals("file:///b.jpg", record.previousPhotoUri)
        assertEquals(2, record.scanNumber)
        // The change summary quotes the baseline's formatted date.
        assertTrue(record.whatChanged!!, record.whatChanged!!.startsWith("Since your baseline scan on Jan 1, 2025"))
        // The evening routine is taken straight from the GAGS assessment.
        assertEquals(output.gagsAssessment.dailyRoutinePm, record.pmRoutineRecommendations)
        // No right-cheek photo was passed, so that field stays null.
        assertNull(record.rightCheekPhotoUri)
    }

    @Test
    fun photosAreDownscaledToTheMaxEdgeAndUnreadableOnesGiveNull() {
        // A 2000 by 2800 image has a longer edge above the limit.
        val file = photo("large", drawTestFace(spots = false, width = 2000, height = 2800))
        val (jpeg, bitmap) = DirectGeminiVisionService.loadAndCompressImage(context, Uri.fromFile(file).toString())!!
        // The longer edge is scaled down to 1280; the shorter edge follows from the aspect ratio.
        assertEquals(1280, maxOf(bitmap.width, bitmap.height))
        // The first two bytes are checked to confirm that the returned bytes are JPEG-encoded.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        // A path with no file behind it gives null instead of throwing.
        assertNull(DirectGeminiVisionService.loadAndCompressImage(context, File(context.cacheDir, "missing.jpg").absolutePath))
    }
}

/** A scan through MainActivity with the model key saved: the stand-in's No Face answer, then its results. */
@RunWith(AndroidJUnit4::class)
class ModelServiceScanTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so the context is looked up when used rather than when the test object is built.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val standIn = ModelServiceStandIn()

    @Before
    fun pointAtStandIn() {
        PersistentSkinStorage.clearAllData(context)
        // A completed quiz means Start scan goes to the camera steps, not to the intake quiz that
        // ProfileTest shows for a fresh install.
        PersistentSkinStorage.saveQuizData(context, SkinIntakeQuizData(isCompleted = true))
        PersistentSkinStorage.saveGeminiApiKey(context, standIn.apiKey)
        System.setProperty("facedoctor.model.baseUrl", standIn.baseUrl)
    }

    @After
    fun stopStandIn() {
        standIn.close()
        System.clearProperty("facedoctor.model.baseUrl")
    }

    /**
     * Scans wait on network calls to the server, so this wait allows up to twenty seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * All three angles reuse one face photo written to the cache directory.
     */
    private fun scanThreeAngles() {
        val face = File(context.cacheDir, "scan_face.jpg").apply {
            outputStream().use { drawTestFace(spots = true).compress(Bitmap.CompressFormat.JPEG, 92, it) }
        }
        for (angle in listOf("Front face", "Right cheek", "Left cheek")) {
            waitForText(angle)
            rule.onNodeWithContentDescription("Pick from Gallery").performClick()
            rule.waitForIdle()
            // Robolectric's shadow records the gallery request. Sending back RESULT_OK with the
            // file URI completes the picker as if a photo had been chosen.
            val shadowActivity = shadowOf(rule.activity)
            val request = shadowActivity.nextStartedActivityForResult
            shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(face)))
            waitForText("Use photo")
            rule.onNodeWithText("Use photo").performClick()
        }
    }

    @Test
    fun theStandInsNoFaceShowsTheNoFaceCardAndItsAnalysisShowsOnTheResults() {
        standIn.noFace = true
        rule.onNodeWithText("Start scan").performClick()
        scanThreeAngles()
        waitForText("No Face Detected")
        // A no-face answer must leave no record in storage.
        assertTrue(PersistentSkinStorage.getAllScans().isEmpty())

        standIn.noFace = false
        // Retake restarts the three angles; the flag is turned off first, so this pass gets the
        // full answer.
        rule.onNodeWithText("Retake Photo").performClick()
        scanThreeAngles()
        waitForText(ModelServiceStandIn.VERDICT)
        // The semantics action is run directly on the clickable Left Cheek node.
        rule.onNode(hasText("Left Cheek") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The lesion detail line shows the region and lesion name joined by a bullet.
        waitForText("Left Cheek • ${ModelServiceStandIn.LESION_NAME}")
        assertTrue(PersistentSkinStorage.getLatestScan()!!.isMultiAngleScan)
    }
}
