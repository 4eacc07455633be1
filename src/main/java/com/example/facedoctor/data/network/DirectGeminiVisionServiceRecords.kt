package com.example.facedoctor.data.network

import android.graphics.Bitmap
import com.example.facedoctor.data.clinical.ClinicalColorimetryEngine
import com.example.facedoctor.data.clinical.ClinicalEtiologyEngine
import com.example.facedoctor.data.clinical.ClinicalGagsEngine
import com.example.facedoctor.data.clinical.OnDeviceFaceAcneEngine
import com.example.facedoctor.data.model.ClinicalGagsAssessment
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.ItaColorimetryAssessment
import com.example.facedoctor.data.model.NoFaceDetectedException
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinAgeRange
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.repository.PersistentSkinStorage
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The device engine's centred face box, used when the model names none. */
private val DEFAULT_FACE_BOX = listOf(110, 160, 890, 840)

/** Fallback names by grade 1..4, worded as the device engine words them. */
private val LESION_NAMES = listOf("Congested Comedone", "Inflamed Papule", "Active Pustule", "Deep Nodule")

/** Fills a scan record from the on-device engine's output. */
fun DirectGeminiVisionService.buildDeepClinicalRecord(
    onDeviceResult: OnDeviceFaceAcneEngine.OnDeviceAnalysisOutput,
    isBaseline: Boolean,
    baselineScan: ScanAnalysisRecord?,
    scanId: String,
    dateStr: String,
    photoUriString: String,
    rightCheekUriString: String?,
    leftCheekUriString: String?,
    is360Scan: Boolean,
    quizData: SkinIntakeQuizData
): ScanAnalysisRecord {
    if (!onDeviceResult.faceDetected) throw NoFaceDetectedException()
    return assembleRecord(
        scanId, dateStr, photoUriString, rightCheekUriString, leftCheekUriString, is360Scan, isBaseline, baselineScan, quizData,
        onDeviceResult.faceBox2d, onDeviceResult.detectedLesions, onDeviceResult.skinHealthScores,
        onDeviceResult.gagsAssessment, onDeviceResult.itaColorimetry, model = null
    )
}

/**
 * Turns the model's JSON (the schema the analysis prompt spells out) into a scan record. GAGS is
 * computed from the model's lesions and ITA from the frontal photo; missing fields fall back to
 * what the device would have said.
 */
fun DirectGeminiVisionService.parseGeminiOutput(
    scanId: String,
    dateStr: String,
    photoUriString: String,
    rightCheekUriClean: String?,
    leftCheekUriClean: String?,
    frontalBitmap: Bitmap,
    isBaseline: Boolean,
    baselineScan: ScanAnalysisRecord?,
    quizData: SkinIntakeQuizData,
    parsedJson: JSONObject
): ScanAnalysisRecord {
    if (!parsedJson.optBoolean("face_detected", true)) throw NoFaceDetectedException()
    val faceBox = parsedJson.optJSONArray("face_box").box() ?: DEFAULT_FACE_BOX

    val lesionArray = parsedJson.optJSONArray("detected_lesions") ?: JSONArray()
    val lesions = (0 until lesionArray.length())
        .mapNotNull { i -> lesionArray.optJSONObject(i)?.let { o -> o.optJSONArray("box_2d").box()?.let { o to it } } }
        .mapIndexed { i, (o, box) ->
            val type = o.text("lesion_type") ?: "papule"
            val grade = ClinicalGagsEngine.deriveSeverityGrade(type, o.int("severity_grade") ?: 0)
            val region = ClinicalGagsEngine.normalizeRegionKey(o.text("facial_region") ?: "")
            val lesion = DetectedSkinLesion(
                id = UUID.randomUUID().toString(),
                index = i + 1,
                lesionType = type,
                displayName = o.text("display_name") ?: LESION_NAMES[grade - 1],
                severityGrade = grade,
                severityLabel = ClinicalGagsEngine.getGradeLabel(grade),
                facialRegion = region,
                regionDisplayName = ClinicalGagsEngine.REGION_NAMES[region] ?: "Face",
                box2d = box,
                clinicalDescription = o.text("clinical_description") ?: "",
                primaryActive = o.text("primary_active") ?: "",
                amAction = o.text("am_action") ?: "",
                pmAction = o.text("pm_action") ?: ""
            )
            o.text("contraindication_warning")?.let { lesion.copy(contraindicationWarning = it) } ?: lesion
        }

    val scoresJson = parsedJson.optJSONObject("scores")
    val defaultScores = SkinHealthScores()
    val scores = SkinHealthScores(
        overall = (parsedJson.int("overall_score") ?: defaultScores.overall).coerceIn(0, 100),
        acne = (scoresJson.int("acne") ?: defaultScores.acne).coerceIn(0, 100),
        pores = (scoresJson.int("pores") ?: defaultScores.pores).coerceIn(0, 100),
        redness = (scoresJson.int("redness") ?: defaultScores.redness).coerceIn(0, 100),
        darkSpots = (scoresJson.int("dark_spots") ?: defaultScores.darkSpots).coerceIn(0, 100),
        hydration = (scoresJson.int("hydration") ?: defaultScores.hydration).coerceIn(0, 100)
    )
    return assembleRecord(
        scanId, dateStr, photoUriString, rightCheekUriClean, leftCheekUriClean, rightCheekUriClean != null || leftCheekUriClean != null,
        isBaseline, baselineScan, quizData, faceBox, lesions, scores,
        ClinicalGagsEngine.computeAssessment(lesions), ClinicalColorimetryEngine.computeFromBitmap(frontalBitmap, faceBox), parsedJson
    )
}

/**
 * The part both paths share: etiology, scan number, baseline link and deltas, plus every text the
 * model may give. A text the model gives ([model] non-null) wins; otherwise it is derived from the
 * lesions and scores. Deltas are today's score minus the baseline's (negative: less of it).
 */
private fun assembleRecord(
    scanId: String, dateStr: String, photoUri: String, rightCheekUri: String?, leftCheekUri: String?, isMultiAngle: Boolean,
    isBaseline: Boolean, baselineScan: ScanAnalysisRecord?, quizData: SkinIntakeQuizData,
    faceBox: List<Int>, lesions: List<DetectedSkinLesion>, scores: SkinHealthScores,
    gags: ClinicalGagsAssessment, ita: ItaColorimetryAssessment, model: JSONObject?
): ScanAnalysisRecord {
    val etiology = ClinicalEtiologyEngine.calculateClinicalEtiology(
        lesions = lesions, quizData = quizData, scores = scores, gagsAssessment = gags, itaColorimetry = ita
    )
    val baseline = baselineScan?.takeIf { !isBaseline }
    val before = baseline?.skinHealthScores
    val count = lesions.size
    val byRegion = lesions.groupingBy { it.regionDisplayName }.eachCount().entries.sortedByDescending { it.value }
    val where = byRegion.joinToString { "${it.value} on the ${it.key.lowercase()}" }

    val deviceVerdict = when {
        count == 0 -> "Your skin looks clear today. Keep up gentle cleansing, a light moisturiser and daily sunscreen."
        gags.requiresMedicalReferral -> "I can see $count active spots, some of them deep. Please see a dermatologist soon, and until then be gentle and don't pick."
        else -> "I can see $count active spot${if (count == 1) "" else "s"}, mostly on the ${byRegion.first().key.lowercase()}. " +
            "${etiology.primaryArchetypeDisplayName} looks like the main driver; steady, gentle care should calm this in 2 to 4 weeks."
    }
    val concerns = listOf(
        "Breakouts" to scores.acne, "Visible pores" to scores.pores, "Redness" to scores.redness,
        "Dark spots" to scores.darkSpots, "Dehydration" to 100 - scores.hydration
    ).filter { it.second >= 25 }.sortedByDescending { it.second }.take(3).map { it.first }.ifEmpty { listOf("Healthy skin maintenance") }

    val breakoutsDelta = before?.let { model.int("breakouts_delta") ?: (scores.acne - it.acne) }
    val rednessDelta = before?.let { model.int("redness_delta") ?: (scores.redness - it.redness) }
    val textureDelta = before?.let { model.int("texture_delta") ?: (scores.pores - it.pores) }
    val darkSpotsDelta = before?.let { model.int("dark_spots_delta") ?: (scores.darkSpots - it.darkSpots) }
    fun signed(v: Int?) = if (v != null && v > 0) "+$v" else "$v"

    return ScanAnalysisRecord(
        id = scanId,
        dateFormatted = dateStr,
        photoUri = photoUri,
        rightCheekPhotoUri = rightCheekUri?.takeIf { it.isNotBlank() },
        leftCheekPhotoUri = leftCheekUri?.takeIf { it.isNotBlank() },
        isMultiAngleScan = isMultiAngle,
        isBaseline = isBaseline,
        scanNumber = PersistentSkinStorage.getAllScans().size + 1,
        overallSummary = gags.dermatologistSummary,
        poreObservation = model.text("pore_observation") ?: "Pore congestion scores ${scores.pores}/100, most visible over the nose and forehead.",
        rednessObservation = model.text("redness_observation") ?: "Redness scores ${scores.redness}/100${if (count > 0) ", around the active spots" else ""}.",
        breakoutObservation = model.text("breakout_observation") ?: if (count == 0) "No active breakouts were found." else "$count active spot${if (count == 1) "" else "s"}: $where.",
        textureObservation = model.text("texture_observation") ?: if (scores.pores >= 35) "Texture is uneven where pores are congested." else "Texture looks smooth and even.",
        oilBalanceObservation = model.text("oil_balance_observation") ?: "${quizData.skinType} skin with hydration at ${scores.hydration}/100.",
        recommendedActives = model.strings("recommended_actives")
            ?: (lesions.map { it.primaryActive } + ita.recommendedActivesForPih.take(1)).filter { it.isNotBlank() }.distinct(),
        routineRecommendations = model.strings("am_routine") ?: gags.dailyRoutineAm,
        pmRoutineRecommendations = model.strings("pm_routine") ?: gags.dailyRoutinePm,
        previousPhotoUri = baseline?.photoUri,
        breakoutsDelta = breakoutsDelta,
        rednessDelta = rednessDelta,
        textureDelta = textureDelta,
        darkSpotsDelta = darkSpotsDelta,
        whatChanged = baseline?.let {
            model.text("what_changed") ?: "Since your baseline scan on ${it.dateFormatted}: ${it.detectedLesions.size} → $count active spots; " +
                "breakouts ${signed(breakoutsDelta)}, redness ${signed(rednessDelta)}, texture ${signed(textureDelta)}, dark spots ${signed(darkSpotsDelta)} points."
        },
        detectedLesions = lesions,
        gagsAssessment = gags,
        itaColorimetry = ita,
        faceBox2d = faceBox,
        skinHealthScores = scores,
        skinAgeRange = model?.optJSONObject("estimated_skin_age")?.let { a -> a.int("min")?.let { min -> SkinAgeRange(min, a.int("max") ?: min) } }
            ?: skinAgeFromQuiz(quizData.ageGroup, scores.overall),
        topConcerns = model.strings("top_concerns") ?: concerns,
        doctorVerdictSummary = model.text("doctor_verdict_summary") ?: deviceVerdict,
        doTips = model.strings("do_tips") ?: (listOf("Wear SPF 50 every morning, even indoors.") + ita.recommendedActivesForPih.take(2).map { "Use $it" }),
        dontTips = model.strings("dont_tips") ?: (etiology.whatToStopProtocol.take(2) + ita.contraindications.take(1)),
        clinicalEtiology = etiology
    )
}

/** The quiz's age bracket, moved up a little when the skin scores low. */
private fun skinAgeFromQuiz(ageGroup: String, overall: Int): SkinAgeRange {
    val numbers = Regex("\\d+").findAll(ageGroup).map { it.value.toInt() }.toList()
    val low = numbers.firstOrNull() ?: return SkinAgeRange()
    val shift = when { overall < 60 -> 3; overall < 75 -> 1; else -> 0 }
    return SkinAgeRange(low + shift, (numbers.getOrNull(1) ?: (low + 4)) + shift)
}

private fun JSONObject?.text(key: String): String? =
    this?.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf { it.isNotEmpty() }

private fun JSONObject?.int(key: String): Int? = when (val v = this?.opt(key)) {
    is Number -> v.toInt()
    is String -> v.trim().toDoubleOrNull()?.toInt()
    else -> null
}

private fun JSONObject?.strings(key: String): List<String>? = this?.optJSONArray(key)?.let { a ->
    (0 until a.length()).mapNotNull { i -> a.opt(i)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf { it.isNotEmpty() } }
}?.takeIf { it.isNotEmpty() }

/** A [ymin, xmin, ymax, xmax] box on the 0..1000 scale, or null when it is not four numbers. */
private fun JSONArray?.box(): List<Int>? {
    if (this == null || length() != 4) return null
    val values = (0 until 4).map { optDouble(it, Double.NaN) }
    return if (values.any { it.isNaN() }) null else values.map { it.toInt().coerceIn(0, 1000) }
}
