/*
 * Tests the on-device analysis engines one by one with synthetic inputs: the quality gate, GAGS
 * scoring, ITA colorimetry, etiology and the full face engine. drawTestFace, which ScanFlowTest
 * also uses, paints features at fractions of the engine's default face box, so spots land in known
 * regions. The bitmap helper builds greyscale images from a function of x and y, and lesion builds
 * a DetectedSkinLesion in which only region, grade and type vary. Table-driven tests loop over
 * cases and put the case in each assertion message, so a failure names its row.
 */
package com.example.facedoctor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.facedoctor.data.clinical.ClinicalColorimetryEngine
import com.example.facedoctor.data.clinical.ClinicalEtiologyEngine
import com.example.facedoctor.data.clinical.ClinicalGagsEngine
import com.example.facedoctor.data.clinical.OnDeviceFaceAcneEngine
import com.example.facedoctor.data.clinical.SkinQualityGate
import com.example.facedoctor.data.model.BlurryImageException
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.PoorLightingException
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.model.SkinIntakeQuizData
import java.util.Random
import kotlin.math.tan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

/** Skin colour of the made faces (ITA "Light" band). */
val TEST_SKIN: Int = Color.rgb(224, 172, 140)

/**
 * A 640x800 portrait: blue background, a skin-toned oval over the engine's default face box, dark
 * eyes and lips, and (with [spots]) red raised-looking spots on the forehead, both cheeks and chin.
 */
fun drawTestFace(spots: Boolean, width: Int = 640, height: Int = 800): Bitmap {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(Color.rgb(40, 60, 100))
    val p = Paint().apply { isAntiAlias = true }
    // Default face box of OnDeviceFaceAcneEngine: y 110..890, x 160..840 on 0..1000.
    val x0 = width * 0.16f; val fw = width * 0.68f; val y0 = height * 0.11f; val fh = height * 0.78f
    // Maps fractions of the face box to pixels. On 640x800 the box starts at (102.4, 88) and is
    // 435.2 by 624, so at(0.5, 0.15) is (320, 181.6).
    fun at(rx: Float, ry: Float) = Pair(x0 + rx * fw, y0 + ry * fh)
    p.color = TEST_SKIN
    // The skin oval overshoots the box by 5% across and 3% down, so the whole box lies on skin.
    c.drawOval(RectF(x0 - fw * 0.05f, y0 - fh * 0.03f, x0 + fw * 1.05f, y0 + fh * 1.03f), p)
    p.color = Color.rgb(45, 30, 25)
    // Draws two eye ovals at 30% and 70% across and 34% down, each 18% of the face width wide.
    for (rx in listOf(0.3f, 0.7f)) at(rx, 0.34f).let { (x, y) -> c.drawOval(RectF(x - fw * 0.09f, y - fh * 0.03f, x + fw * 0.09f, y + fh * 0.03f), p) }
    p.color = Color.rgb(150, 70, 70)
    // Lips are centred at half width and 70% down, 30% of the face width wide.
    at(0.5f, 0.7f).let { (x, y) -> c.drawOval(RectF(x - fw * 0.15f, y - fh * 0.035f, x + fw * 0.15f, y + fh * 0.035f), p) }
    if (spots) {
        p.color = Color.rgb(205, 110, 105)
        // Four spots, one each on the forehead, both cheeks and the chin, with a radius of 2.2% of
        // the width (14.08 px at 640).
        for ((rx, ry) in listOf(0.5f to 0.15f, 0.22f to 0.5f, 0.78f to 0.5f, 0.5f to 0.86f)) {
            at(rx, ry).let { (x, y) -> c.drawCircle(x, y, width * 0.022f, p) }
        }
    }
    return bmp
}

@RunWith(AndroidJUnit4::class)
class ScanEnginesTest {

    /**
     * Pixel i sits at x = i % w, y = i / w; the grey value is clamped to 0..255 and written to
     * red, green and blue alike.
     */
    private fun bitmap(w: Int, h: Int, grey: (Int, Int) -> Int): Bitmap {
        val px = IntArray(w * h) { i -> grey(i % w, i / w).coerceIn(0, 255).let { Color.rgb(it, it, it) } }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * The id joins region, grade and type so lesions stay distinct; every lesion shares one box.
     */
    private fun lesion(region: String, grade: Int, type: String = "papule") = DetectedSkinLesion(
        id = "$region-$grade-$type", index = 1, lesionType = type, displayName = type, severityGrade = grade,
        severityLabel = "", facialRegion = region, regionDisplayName = region, box2d = listOf(400, 400, 430, 430),
        clinicalDescription = "", primaryActive = "", amAction = "", pmAction = ""
    )

    // ---- SkinQualityGate ----

    @Test
    fun qualityGateRejectsEachBadPhotoWithItsMessage() {
        // A fixed seed makes the noisy images the same on every run.
        val noise = Random(1)
        val cases = listOf(
            // 300 wide but 249 high: one short side is enough.
            Triple("tiny", bitmap(300, 249) { _, _ -> noise.nextInt(256) }, BlurryImageException::class.java to "Resolution is too low"),
            Triple("dark", bitmap(400, 400) { _, _ -> 10 + noise.nextInt(20) }, PoorLightingException::class.java to "too dark"),
            Triple("glare", bitmap(400, 400) { _, _ -> 240 + noise.nextInt(16) }, PoorLightingException::class.java to "Harsh glare"),
            Triple("flat", bitmap(400, 400) { _, _ -> 128 }, BlurryImageException::class.java to "blurry"),
            // Spread about 5 (between 4 and 6.5) but no change along a row: blurry by the gradient rule.
            Triple("smooth ramp", bitmap(400, 400) { _, y -> 120 + (y - 60) * 17 / 240 }, BlurryImageException::class.java to "blurry")
        )
        // fail throws AssertionError, which is an Error rather than an Exception, so a photo that
        // passes escapes the catch and fails the test.
        for ((name, bmp, expected) in cases) {
            try {
                SkinQualityGate.validateImageQuality(bmp)
                fail("$name passed the gate")
            } catch (e: Exception) {
                // Both the exception class and a fragment of its message must match, and the case
                // name leads each message.
                assertEquals(name, expected.first, e.javaClass)
                assertTrue("$name: ${e.message}", e.message!!.contains(expected.second))
            }
        }
    }

    @Test
    fun qualityGatePassesAFaceAndAFineGrainedLowContrastPhoto() {
        // The plain drawn face passes every check.
        SkinQualityGate.validateImageQuality(drawTestFace(spots = false))
        // Same spread as the smooth ramp (about 5), but neighbours differ: sharp, so it passes.
        val noise = Random(2)
        // Values from 112 to 129 vary from pixel to pixel, unlike the ramp, which changes only
        // down the columns.
        SkinQualityGate.validateImageQuality(bitmap(400, 400) { _, _ -> 112 + noise.nextInt(18) })
    }

    // ---- ClinicalGagsEngine ----

    @Test
    fun gagsScoresEachRegionByItsFactorTimesItsWorstGrade() {
        // Region names are normalised before grouping: "forehead" and "Forehead" merge, "Right
        // Cheek" becomes right_cheek, "nasal bridge" counts as nose and "jawline" as chin.
        val gags = ClinicalGagsEngine.computeAssessment(
            listOf(
                lesion("forehead", 1), lesion("Forehead", 3),
                lesion("Right Cheek", 2),
                lesion("nasal bridge", 0, type = "blackhead"), // grade 0 comes from the type: 1
                lesion("jawline", 0, type = "pustule")        // grade 0 comes from the type: 3
            )
        )
        val byRegion = gags.regionalScores.associateBy { it.region }
        // All five regions are listed in a fixed order, even left_cheek, which has no lesions.
        assertEquals(listOf("forehead", "right_cheek", "left_cheek", "nose", "chin"), gags.regionalScores.map { it.region })
        // Forehead: factor 2 times worst grade 3 gives 6 from two lesions, so its grade 1 lesion
        // adds nothing.
        assertEquals(listOf(2, 3, 6, 2), byRegion.getValue("forehead").let { listOf(it.locationFactor, it.maxGrade, it.localScore, it.lesionCount) })
        // These imply factor 2 for cheeks and 1 for nose and chin: right cheek 2×2 = 4, nose 1×1 =
        // 1, chin 1×3 = 3; the global score is their sum, 14.
        assertEquals(4, byRegion.getValue("right_cheek").localScore)
        assertEquals(0, byRegion.getValue("left_cheek").localScore)
        assertEquals(1, byRegion.getValue("nose").localScore)
        assertEquals(3, byRegion.getValue("chin").localScore)
        assertEquals(6 + 4 + 1 + 3, gags.globalScore)
    }

    /**
     * Each case gives the total, severity, label and referral. Forehead 2×2 + left cheek 2×2 +
     * nose 2×1 = 10 is still Mild, while 21 is the first Severe total. Labels inside a band follow
     * the lesions, not only the total: 11 and 20 read Papulopustular, but 12 reads Inflammatory.
     */
    @Test
    fun gagsBandsSeverityAndReferral() {
        data class Case(val lesions: List<DetectedSkinLesion>, val score: Int, val level: String, val label: String, val referral: Boolean)
        val three = { r: String -> lesion(r, 3) }
        val cases = listOf(
            Case(emptyList(), 0, "Clear", "Clear Skin (No Active Lesions)", false),
            Case(listOf(lesion("forehead", 1), lesion("nose", 1)), 3, "Mild", "Mild Comedonal Acne", false),
            Case(listOf(lesion("forehead", 2), lesion("left cheek", 2), lesion("nose", 2)), 10, "Mild", "Mild Papulocomedonal Acne", false),
            Case(listOf(three("forehead"), three("chin"), lesion("nose", 2)), 11, "Moderate", "Moderate Papulopustular Acne", false),
            Case(listOf(lesion("forehead", 2), lesion("left cheek", 2), lesion("right cheek", 2)), 12, "Moderate", "Moderate Inflammatory Acne", false),
            Case(listOf(three("forehead"), three("left cheek"), three("right cheek"), lesion("nose", 2)), 20, "Moderate", "Moderate Papulopustular Acne", false),
            Case(listOf(three("forehead"), three("left cheek"), three("right cheek"), three("nose")), 21, "Severe", "Severe Inflammatory Acne", true),
            // One nodule on the nose: total 4, yet severe and referred.
            Case(listOf(lesion("nose", 4, "nodule_cyst")), 4, "Severe", "Severe Nodulocystic Acne", true)
        )
        for (c in cases) {
            val g = ClinicalGagsEngine.computeAssessment(c.lesions)
            val what = "${c.score}/${c.label}"
            assertEquals(what, c.score, g.globalScore)
            assertEquals(what, c.level, g.severityLevel)
            assertEquals(what, c.label, g.clinicalClassification)
            assertEquals(what, c.referral, g.requiresMedicalReferral)
            // In every case, referral and the urgent referral treatment path go together.
            assertEquals(what, c.referral, g.primaryTreatmentPath == "Urgent Dermatologist Clinical Referral")
        }
    }

    // ---- ClinicalColorimetryEngine ----

    @Test
    fun itaIsTheAngleOfLightnessOverYellowness() {
        // ITA = atan((L − 50) / b) in degrees: (65 − 50) / 20 = 0.75 gives 36.87°, and (30 − 50) /
        // 20 = −1 gives −45°.
        assertEquals(36.87f, ClinicalColorimetryEngine.calculateIta(65f, 20f), 0.01f)
        assertEquals(-45f, ClinicalColorimetryEngine.calculateIta(30f, 20f), 0.01f)
        // b = 0 must not divide by zero: the angle goes to +/-90.
        assertEquals(90f, ClinicalColorimetryEngine.calculateIta(70f, 0f), 0.01f)
        assertEquals(-90f, ClinicalColorimetryEngine.calculateIta(30f, 0f), 0.01f)
    }

    @Test
    fun toneCategoryAndPihRiskFollowTheItaBands() {
        // Each ITA value is paired with the tone category and pihRiskLevel the engine must return.
        val bands = listOf(
            60.0 to ("Very Light" to "Low"), 45.0 to ("Light" to "Low"), 35.0 to ("Intermediate" to "Moderate"),
            20.0 to ("Tan" to "Elevated"), 0.0 to ("Brown" to "High"), -45.0 to ("Dark" to "High")
        )
        for ((ita, expected) in bands) {
            // Picks L so that, with b = 20, the ITA lands on the band value: 45° gives L = 50 +
            // 20·1 = 70.
            val l = (50 + 20 * tan(Math.toRadians(ita))).toFloat()
            val a = ClinicalColorimetryEngine.computeAssessment(l, 10f, 20f)
            assertEquals("ITA $ita", ita.toFloat(), a.itaDegrees, 0.1f)
            assertEquals("ITA $ita", expected.first, a.toneCategory)
            assertEquals("ITA $ita", expected.second, a.pihRiskLevel)
            // The "Never squeeze" warning must appear exactly when the risk is Elevated or High.
            assertEquals("ITA $ita", expected.second == "Elevated" || expected.second == "High", a.contraindications.any { it.contains("Never squeeze") })
        }
    }

    @Test
    fun computeFromBitmapReadsCheekSkinSkipsRedSpotsAndFallsBackOnNoSkin() {
        // The stripes alternate two red columns with two skin columns. The result equals the
        // reading of TEST_SKIN's own RGB, so the red pixels are left out.
        val skin = ClinicalColorimetryEngine.computeFromRgb(224, 172, 140)
        val striped = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 400) for (y in 0 until 400) setPixel(x, y, if (x % 4 < 2) Color.rgb(230, 60, 60) else TEST_SKIN)
        }
        assertEquals(skin, ClinicalColorimetryEngine.computeFromBitmap(striped))
        assertEquals("Light", skin.toneCategory)

        val deep = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(120, 80, 60)) }
        // With an explicit box, a uniform deep colour reads as itself and carries High risk.
        val deepIta = ClinicalColorimetryEngine.computeFromBitmap(deep, listOf(100, 100, 900, 900))
        assertEquals(ClinicalColorimetryEngine.computeFromRgb(120, 80, 60), deepIta)
        assertEquals("High", deepIta.pihRiskLevel)

        val black = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // An all-black image has no skin to read, so the result is the assessment of a fixed
        // default colour.
        assertEquals(ClinicalColorimetryEngine.computeFromRgb(215, 172, 142), ClinicalColorimetryEngine.computeFromBitmap(black))
    }

    // ---- ClinicalEtiologyEngine ----

    @Test
    fun quizAnswersAndLesionsShiftThePrimaryArchetype() {
        // Each quiz change or lesion pattern must move the primary archetype, its stop advice and
        // the first pharmacy item.
        val base = SkinIntakeQuizData(isCompleted = true)
        data class Case(val quiz: SkinIntakeQuizData, val lesions: List<DetectedSkinLesion>, val primary: String, val advice: String, val firstGeneric: String)
        val cases = listOf(
            Case(base, emptyList(), ClinicalEtiologyEngine.ARCHETYPE_MECHANICAL, "STOP holding your smartphone", "70% Isopropyl Alcohol Device Prep Wipes"),
            Case(base.copy(usesWheyProtein = true, dairyFrequency = "Heavy 3+"), emptyList(), ClinicalEtiologyEngine.ARCHETYPE_METABOLIC, "STOP heavy cow's milk", "Zinc Supplement 50mg"),
            Case(base.copy(menstrualCycleStatus = "Pre-Period Flare"), listOf(lesion("chin", 2), lesion("chin", 2)), ClinicalEtiologyEngine.ARCHETYPE_HORMONAL, "STOP manually squeezing", "Benzoyl Peroxide 2.5% Gel"),
            Case(base.copy(stingsWithMoisturizer = true, activeAcidCount = 3), emptyList(), ClinicalEtiologyEngine.ARCHETYPE_BARRIER, "STOP all active acids", "Vitamin C Chewable 500mg"),
            Case(base.copy(climate = "Hot & Humid / Tropical"), listOf(lesion("forehead", 2), lesion("forehead", 2), lesion("forehead", 2)), ClinicalEtiologyEngine.ARCHETYPE_MALASSEZIA, "STOP applying facial oils", "Ketoconazole 2% Wash")
        )
        for (c in cases) {
            val r = ClinicalEtiologyEngine.calculateClinicalEtiology(lesions = c.lesions, quizData = c.quiz)
            // The message and the expected value are both the archetype id, so a failure names the
            // row.
            assertEquals(c.primary, c.primary, r.primaryArchetype)
            assertEquals(c.primary, r.archetypeProbabilities.values.max(), r.primaryProbability)
            // Archetype probabilities and root-cause shares must each add up to exactly 100.
            assertEquals(c.primary, 100, r.archetypeProbabilities.values.sum())
            assertEquals(c.primary, 100, r.rootCauseAttribution.values.sum())
            // detailedArchetypes lists every archetype in ARCHETYPE_IDS order, whichever one is
            // primary.
            assertEquals(c.primary, ClinicalEtiologyEngine.ARCHETYPE_IDS, r.detailedArchetypes.map { it.archetypeId })
            assertTrue("${c.primary}: ${r.whatToStopProtocol}", r.whatToStopProtocol.any { it.startsWith(c.advice) })
            assertEquals(c.primary, 5, r.affordablePharmacyGuide.size)
            assertEquals(c.primary, c.firstGeneric, r.affordablePharmacyGuide.first().genericName)
        }
    }

    /**
     * Each trigger on its own gives its own reason: GAGS 21, two deep lesions, or the barrier
     * answers with redness at 60. Redness 59 gives no referral and a null reason.
     */
    @Test
    fun referralGoesToSevereAcneThenNodulesThenBurntBarrier() {
        val severeGags = ClinicalGagsEngine.computeAssessment(listOf("forehead", "left cheek", "right cheek", "nose").map { lesion(it, 3) })
        val severe = ClinicalEtiologyEngine.calculateClinicalEtiology(lesions = emptyList(), gagsAssessment = severeGags)
        assertTrue(severe.isDoctorReferralRecommended)
        assertTrue(severe.doctorReferralReason!!.startsWith("Severe inflammatory acne detected (GAGS Score = 21)"))

        // Both "nodule_cyst" and "cyst" count as deep lesions, so the reason reports 2.
        val nodules = ClinicalEtiologyEngine.calculateClinicalEtiology(lesions = listOf(lesion("left cheek", 4, "nodule_cyst"), lesion("chin", 2, "cyst")))
        assertTrue(nodules.doctorReferralReason!!.startsWith("Multiple deep inflammatory nodules or cysts detected (2 lesions)"))

        val burnt = SkinIntakeQuizData(stingsWithMoisturizer = true, activeAcidCount = 3)
        val red = ClinicalEtiologyEngine.calculateClinicalEtiology(quizData = burnt, scores = SkinHealthScores(redness = 60))
        assertTrue(red.doctorReferralReason!!.startsWith("Severe stratum corneum barrier disruption"))
        val calm = ClinicalEtiologyEngine.calculateClinicalEtiology(quizData = burnt, scores = SkinHealthScores(redness = 59))
        assertFalse(calm.isDoctorReferralRecommended)
        assertNull(calm.doctorReferralReason)
    }

    // ---- OnDeviceFaceAcneEngine ----

    @Test
    fun deviceEngineFindsTheRedSpotsInsideTheFaceAndNoneOnAClearFace() {
        val spotted = OnDeviceFaceAcneEngine.analyzeBitmap(drawTestFace(spots = true))
        // Face and lesion boxes are read in the order y0, x0, y1, x1.
        val (fy0, fx0, fy1, fx1) = spotted.faceBox2d
        assertTrue(spotted.detectedLesions.map { it.facialRegion }.toSet().toString(),
            spotted.detectedLesions.map { it.facialRegion }.toSet().containsAll(listOf("forehead", "left_cheek", "right_cheek", "chin")))
        for (l in spotted.detectedLesions) {
            val (y0, x0, y1, x1) = l.box2d
            // Every lesion box must be non-empty and lie inside the face box.
            assertTrue("$l outside $fy0,$fx0,$fy1,$fx1", y0 >= fy0 && x0 >= fx0 && y1 <= fy1 && x1 <= fx1 && y0 < y1 && x0 < x1)
            assertTrue(l.severityGrade in 1..4 && l.confidence in 0.75f..0.96f)
        }
        // The engine's GAGS result must equal a fresh computation over its own lesions.
        assertEquals(ClinicalGagsEngine.computeAssessment(spotted.detectedLesions), spotted.gagsAssessment)

        val clear = OnDeviceFaceAcneEngine.analyzeBitmap(drawTestFace(spots = false))
        assertEquals(emptyList<DetectedSkinLesion>(), clear.detectedLesions)
        assertEquals("Clear", clear.gagsAssessment.severityLevel)
        // The clear face's colour reading equals the reading of TEST_SKIN's RGB exactly.
        assertEquals(ClinicalColorimetryEngine.computeFromRgb(224, 172, 140), clear.itaColorimetry)

        // All six scores must stay within 0..100 for both faces.
        for (out in listOf(spotted, clear)) with(out.skinHealthScores) {
            for (s in listOf(overall, acne, pores, redness, darkSpots, hydration)) assertTrue("$this", s in 0..100)
        }
        // Spots lower the overall score and raise the acne score.
        assertTrue(spotted.skinHealthScores.overall < clear.skinHealthScores.overall)
        assertTrue(spotted.skinHealthScores.acne > clear.skinHealthScores.acne)
    }
}
