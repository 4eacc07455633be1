/*
 * Turns a frontal face photo, up to two optional cheek photos and the intake quiz into a
 * ScanAnalysisRecord, preferring a remote Gemini model and falling back to OnDeviceFaceAcneEngine.
 * analyzePhoto runs on the IO dispatcher: it loads and compresses each photo, checks the frontal
 * bitmap with SkinQualityGate, then builds one generateContent request of a long prompt plus
 * labelled inline JPEGs. That same body is posted to each CANDIDATE_MODELS entry in turn; the
 * first 200 reply whose text parses as JSON goes to parseGeminiOutput. Otherwise the on-device
 * result goes through buildDeepClinicalRecord, unless NoFaceDetectedException ends the scan.
 */
package com.example.facedoctor.data.network

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64

import com.example.facedoctor.data.clinical.ClinicalEtiologyEngine
import com.example.facedoctor.data.clinical.OnDeviceFaceAcneEngine
import com.example.facedoctor.data.clinical.SkinQualityGate
import com.example.facedoctor.data.model.ClinicalAnalysisException
import com.example.facedoctor.data.model.NoFaceDetectedException
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.repository.PersistentSkinStorage

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * [SkinAnalysisEngine] implementation that executes a direct HTTPS call to Google Gemini models.
 * It uploads photos as inline, compressed Base64 JPEGs and falls back to the on-device engine
 * when no model returns a usable answer.
 */
object DirectGeminiVisionService : SkinAnalysisEngine {

    /** Models tried in this order; one that fails hands on to the next. */
    val CANDIDATE_MODELS = listOf("gemini-2.5-flash", "gemini-2.0-flash", "gemini-1.5-flash")

    /** Address of the model service; the system property facedoctor.model.baseUrl points it elsewhere. */
    val baseUrl: String
        get() = System.getProperty("facedoctor.model.baseUrl") ?: "https://generativelanguage.googleapis.com"

    /**
     * Reads the key from PersistentSkinStorage on every scan, so a key saved between scans is used
     * by the next one; a blank result makes analyzePhoto skip every network call and go straight
     * to the on-device engine.
     */
    private fun getApiKey(context: Context): String = PersistentSkinStorage.getGeminiApiKey(context)

    /**
     * Throws ClinicalAnalysisException when the frontal photo cannot be loaded, and lets any
     * exception from SkinQualityGate, as well as NoFaceDetectedException, escape to the caller;
     * blank cheek URIs are treated the same as null ones.
     */
    override suspend fun analyzePhoto(
        context: Context,
        photoUriString: String,
        rightCheekUriString: String?,
        leftCheekUriString: String?,
        quizData: SkinIntakeQuizData,
        baselineScan: ScanAnalysisRecord?
    ): ScanAnalysisRecord = withContext(Dispatchers.IO) {
        // A null baselineScan marks the first scan: the prompt then forbids deltas, the delta
        // fields are left out of the schema, and no baseline photo is attached.
        val isBaseline = baselineScan == null
        // A fresh random ID per call, so sending the same photos twice still yields two distinct
        // records.
        val scanId = UUID.randomUUID().toString()
        // A new formatter per call, since SimpleDateFormat keeps mutable state; the pattern gives
        // an abbreviated month name, an unpadded day and a four-digit year in the device's default
        // locale.
        val sdf = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        val dateStr = sdf.format(Date())

        // 1. Load and compress primary frontal image
        val frontalPair = loadAndCompressImage(context, photoUriString)
            ?: throw ClinicalAnalysisException("Unable to load or decode image from storage.")
        // loadAndCompressImage yields the compressed JPEG bytes together with a decoded Bitmap;
        // the bytes are uploaded and the bitmap is kept for the quality gate, parseGeminiOutput
        // and the on-device fallback. The null check above throws before the try block, so that
        // path has no frontal bitmap to recycle.
        val frontalBytes = frontalPair.first
        val frontalBitmap = frontalPair.second

        // 2. Load and compress optional right cheek angle
        val rightCheekUriClean = rightCheekUriString?.takeIf { it.isNotBlank() }
        // Stays null when the URI is missing, blank or fails to load, so a bad cheek photo narrows
        // the scan instead of failing it.
        var rightCheekBytes: ByteArray? = null
        if (rightCheekUriClean != null) {
            val pair = loadAndCompressImage(context, rightCheekUriClean)
            if (pair != null) {
                rightCheekBytes = pair.first
                // Only the bytes are needed for a cheek angle, so its bitmap is freed at once
                // rather than held through the network calls.
                if (!pair.second.isRecycled) pair.second.recycle()
            }
        }

        // 3. Load and compress optional left cheek angle
        val leftCheekUriClean = leftCheekUriString?.takeIf { it.isNotBlank() }
        // Handled exactly like the right cheek; the two angles are independent, so either may be
        // present without the other.
        var leftCheekBytes: ByteArray? = null
        if (leftCheekUriClean != null) {
            val pair = loadAndCompressImage(context, leftCheekUriClean)
            if (pair != null) {
                leftCheekBytes = pair.first
                if (!pair.second.isRecycled) pair.second.recycle()
            }
        }

        // True when at least one cheek actually loaded, not when one was merely supplied; for
        // example a right URI that fails to decode with no left URI gives false, and the prompt
        // then has no multi-angle section.
        val is360Scan = rightCheekBytes != null || leftCheekBytes != null

        // Everything below uses frontalBitmap, so this try exists for its finally block, which
        // recycles the bitmap on every exit: a returned model result, the fallback, or an
        // exception such as a rejection from SkinQualityGate.
        try {
            // 4. Run the local skin quality gate on the frontal shot
            SkinQualityGate.validateImageQuality(frontalBitmap)

                // 5. Build structured Gemini visual diagnostic prompt
                val base64Image = Base64.encodeToString(frontalBytes, Base64.NO_WRAP)

                // The prompt is assembled in a fixed order: persona, optional multi-angle rules,
                // quiz answers, the local etiology summary, mapping rules, instructions, a
                // baseline or follow-up note, and last the JSON schema the answer must follow.
                val promptText = buildString {
                    append("You are the \"Face Doctor\", a world-class dermatologist and skincare specialist communicating directly with your patient.\n")
                    append("Your tone is warm, empathetic, authoritative, and completely FREE of confusing academic laboratory jargon.\n")
                    append("DO NOT use terms like \"365nm Wood's lamp\", \"dilated follicular orifice with oxidized keratinocytes\", or \"CIE L*a*b* ITA angles\". Speak in plain, reassuring English.\n\n")
                    // Image numbers are fixed per angle rather than counted, so a left-only scan
                    // lists Image 1 and Image 3, matching the text labels attached before each
                    // image part further down.
                    if (is360Scan) {
                        append("MULTI-ANGLE 360° CLINICAL FACIAL SCAN (CureSkin Gold Standard):\n")
                        append("- The user has submitted a synchronized multi-angle clinical scan studio set:\n")
                        append("  * Image 1: Primary Frontal Face (Center T-zone, Forehead, Nose, Chin, Anterior Cheeks)\n")
                        if (rightCheekBytes != null) {
                            append("  * Image 2: Right Profile (Right lateral cheek, right mandibular jawline, right temple)\n")
                        }
                        if (leftCheekBytes != null) {
                            append("  * Image 3: Left Profile (Left lateral cheek, left mandibular jawline, left temple)\n")
                        }
                        append("- MULTI-ANGLE CROSS-VERIFICATION & ZERO-HALLUCINATION RULES:\n")
                        append("  1. Deeply cross-verify candidate lesions across all submitted angles. Real inflammatory papules, pustules, and nodules have physical 3D elevation visible in profile views.\n")
                        append("  2. STRICT ZERO-HALLUCINATION: Do NOT mark clear skin, smooth skin, normal pores, natural melanin variation, beard/mustache stubble, eyebrows, or camera glare/lighting reflections as acne! If skin is clear, return empty detected_lesions [].\n")
                        // Boxes are given y before x on a 0-1000 scale of the frontal image, so a
                        // box of [400, 300, 430, 330] covers a spot spanning 3% of the image
                        // height and width.
                        append("  3. COORDINATE ALIGNMENT: All blemish bounding box coordinates (`box_2d` [ymin, xmin, ymax, xmax]) MUST correspond strictly to Image 1 (Frontal Face) on the 0-1000 scale so they align cleanly with the user's frontal inspection viewer. If a lesion is visible on the profile angle, pinpoint its location on the frontal cheek/jawline region accurately.\n")
                        append("  4. IN-DEPTH 360° REPORT: In your doctor summary and regional observations, synthesize findings from the entire 360° face including cheeks, jawline, forehead, and T-zone.\n\n")
                    }
                    append("PATIENT PROFILE & CONTEXT:\n")
                    append("- Age Bracket: ${quizData.ageGroup}\n")
                    append("- Main Concern: ${quizData.primaryConcern}\n")
                    append("- Skin Type: ${quizData.skinType}\n")
                    append("- Climate/Environment: ${quizData.climate}\n")
                    append("- Parental Acne History: ${quizData.parentAcneHistory}\n")
                    append("- Dietary Pattern: ${quizData.dietaryPattern}\n")
                    append("- Dairy Frequency: ${quizData.dairyFrequency}\n")
                    // Booleans are rendered as Yes or No, with a short note added for some Yes
                    // cases; the other quiz fields are interpolated through their string form as
                    // they are.
                    append("- Whey Protein Use: ${if (quizData.usesWheyProtein) "Yes (mTORC1/IGF-1 trigger)" else "No"}\n")
                    append("- B12 / Biotin Supplements: ${if (quizData.usesB12OrBiotin) "Yes" else "No"}\n")
                    append("- High Sugar/Refined Carbs: ${quizData.highSugarRefinedCarbs}\n")
                    append("- Menstrual Cycle Status: ${quizData.menstrualCycleStatus}\n")
                    append("- Stinging with Plain Moisturizer: ${if (quizData.stingsWithMoisturizer) "Yes (compromised barrier)" else "No"}\n")
                    append("- Active Acid Exfoliators Count: ${quizData.activeAcidCount}\n\n")

                    // Run quick local etiology engine to prime Gemini with deep root-cause knowledge
                    val quickReport = ClinicalEtiologyEngine.calculateClinicalEtiology(emptyList(), quizData)
                    // The etiology report computed just above uses the quiz alone with an empty
                    // lesion list, so this section reflects intake answers rather than anything
                    // seen in the photos.
                    append("PRE-COMPUTED CLINICAL ETIOLOGY BASELINE (From Intake Analysis):\n")
                    append("- Suspected Primary Archetype: ${quickReport.primaryArchetypeDisplayName} (${quickReport.primaryProbability}%)\n")
                    // Each map entry becomes key: value%, joined with commas in the map's own
                    // iteration order; a map with two entries yields two comma-separated items on
                    // this line.
                    append("- Root-Cause Driver Breakdown: ${quickReport.rootCauseAttribution.entries.joinToString(", ") { "${it.key}: ${it.value}%" }}\n")
                    // take(3) sends at most the first three directives; a shorter list is sent
                    // whole, and an empty one leaves nothing after the colon.
                    append("- Biological Directives: ${quickReport.whatToStopProtocol.take(3).joinToString(" | ")}\n")
                    append("- Ensure your doctor verdict and daily routine align harmoniously with these biological root causes.\n\n")

                    append("CRITICAL 5-ZONE ANATOMICAL & LESION MAPPING (CureSkin Standard):\n")
                    append("1. face_box: [ymin, xmin, ymax, xmax] MUST tightly cover the facial skin from hairline/forehead (ymin) to chin (ymax), and left cheek (xmin) to right cheek (xmax) on 0-1000 scale.\n")
                    append("2. detected_lesions: ONLY detect genuine blemishes, visible pimples, blackheads, whiteheads, or inflamed red spots located strictly on the face.\n")
                    append("   - NEVER place a blemish box outside the face_box (not on hair, neck, shirt, background, ears, or eyes).\n")
                    append("   - Every blemish box_2d [ymin, xmin, ymax, xmax] must tightly surround the individual lesion (typically 15-35 units wide/high on the 0-1000 scale).\n")
                    append("   - Map each blemish to its exact facial_region: \"forehead\" (upper 35% of face), \"nose\" (center T-zone), \"right_cheek\" (right side), \"left_cheek\" (left side), \"chin\" (lower 25% of face).\n")
                    append("   - CLEAR SKIN RULE: If the user's skin has no active pimples or blemishes, return \"detected_lesions\": []. DO NOT invent fake spots!\n")
                    append("   - INDIAN SKIN (FITZPATRICK IV–VI) & MELANIN RULE: In Indian skin, differentiate active inflammatory red bumps from flat dark brown Post-Inflammatory Hyperpigmentation (PIH) marks. Recommend Indian pharmacy standards (Sebogel, 10% Azelaic Acid, 2.5% Micronized Benzoyl Peroxide, 0.1% Adapalene, and Acne-UV SPF 50).\n")
                    append("   - HAIR & FACIAL HAIR ANATOMY RULE: Do NOT mistake eyebrows, eyelashes, hairline strands, or beard/mustache stubble for blackheads or dark spots! Evaluate the forehead hairline for potential scalp-dandruff Malassezia (fungal) bumps, and jawline for shaving folliculitis vs. hormonal acne.\n\n")

                    append("INSTRUCTIONS:\n")
                    append("1. Check if a human face is clearly visible in the image.\n")
                    append("   - If NO face is visible, return: \"face_detected\": false, \"detected_lesions\": [].\n")
                    append("2. If a face is present:\n")
                    append("   - Return \"face_detected\": true\n")
                    append("   - Return the face bounding box: \"face_box\": [ymin, xmin, ymax, xmax] on a 0-1000 scale.\n")
                    append("   - Calculate an overall skin health score: \"overall_score\" (0 to 100, where 100 is radiant healthy skin).\n")
                    append("   - Provide a friendly status: \"overall_status\" (\"Great\" if >=75, \"Good\" if 45-74, \"Needs Care\" if <45).\n")
                    append("   - Estimate skin age range: \"estimated_skin_age\": {\"min\": int, \"max\": int}.\n")
                    append("   - Provide 5 intuitive consumer scores (0 to 100):\n")
                    append("     * \"acne\": 0 (clear) to 100 (severe)\n")
                    append("     * \"pores\": 0 (clean/tight) to 100 (heavily clogged)\n")
                    append("     * \"redness\": 0 (calm) to 100 (irritated/red)\n")
                    append("     * \"dark_spots\": 0 (even tone) to 100 (patchy/spots)\n")
                    append("     * \"hydration\": 0 (dry) to 100 (deeply hydrated)\n")
                    append("   - Identify 2 to 3 main \"top_concerns\" in simple plain English.\n")
                    append("   - Write a personalized, conversational \"doctor_verdict_summary\" speaking directly to the user about their face, what looks great, and what needs care.\n")
                    append("   - CLEAR SKIN RULE: If the skin has NO visible acne or blemishes, return an empty array \"detected_lesions\": []. DO NOT invent fake blemishes.\n")
                    append("   - Provide clear, simple AM and PM routine steps and practical Do's and Don'ts tailored to Indian climate and non-comedogenic pharmacy care.\n\n")

                    // The same flag decides whether the delta fields appear in the schema below,
                    // so the instruction and the schema always agree.
                    if (isBaseline) {
                        append("THIS IS THE USER'S BASELINE SCAN. DO NOT return fake deltas or past comparative percentages.\n")
                    } else {
                        append("THIS IS A FOLLOW-UP SCAN. Compare today's photo against the baseline photo and calculate factual progress deltas.\n")
                    }

                    append("\nOUTPUT STRICT VALID JSON ONLY adhering to this schema:\n")
                    append("{\n")
                    append("  \"face_detected\": true,\n")
                    append("  \"face_box\": [ymin, xmin, ymax, xmax],\n")
                    append("  \"overall_score\": int,\n")
                    append("  \"overall_status\": \"Great | Good | Needs Care\",\n")
                    append("  \"estimated_skin_age\": { \"min\": int, \"max\": int },\n")
                    append("  \"scores\": {\n")
                    append("    \"acne\": int,\n")
                    append("    \"pores\": int,\n")
                    append("    \"redness\": int,\n")
                    append("    \"dark_spots\": int,\n")
                    append("    \"hydration\": int\n")
                    append("  },\n")
                    append("  \"top_concerns\": [\"string\"],\n")
                    append("  \"doctor_verdict_summary\": \"string\",\n")
                    append("  \"pore_observation\": \"string\",\n")
                    append("  \"redness_observation\": \"string\",\n")
                    append("  \"breakout_observation\": \"string\",\n")
                    append("  \"texture_observation\": \"string\",\n")
                    append("  \"oil_balance_observation\": \"string\",\n")
                    append("  \"detected_lesions\": [\n")
                    append("    {\n")
                    append("      \"box_2d\": [ymin, xmin, ymax, xmax],\n")
                    append("      \"lesion_type\": \"comedone_open | comedone_closed | papule | pustule | nodule_cyst | erythema\",\n")
                    append("      \"display_name\": \"string\",\n")
                    append("      \"severity_grade\": 1,\n")
                    append("      \"facial_region\": \"forehead | right_cheek | left_cheek | nose | chin\",\n")
                    append("      \"clinical_description\": \"string\",\n")
                    append("      \"primary_active\": \"string\",\n")
                    append("      \"am_action\": \"string\",\n")
                    append("      \"pm_action\": \"string\",\n")
                    append("      \"contraindication_warning\": \"string\"\n")
                    append("    }\n")
                    append("  ],\n")
                    append("  \"am_routine\": [\"string\"],\n")
                    append("  \"pm_routine\": [\"string\"],\n")
                    append("  \"do_tips\": [\"string\"],\n")
                    append("  \"dont_tips\": [\"string\"],\n")

                    // Each delta line ends with a comma and recommended_actives is always last
                    // without one, so the schema sample keeps the same JSON shape whether or not
                    // these lines are added.
                    if (!isBaseline) {
                        append("  \"breakouts_delta\": int,\n")
                        append("  \"redness_delta\": int,\n")
                        append("  \"texture_delta\": int,\n")
                        append("  \"what_changed\": \"string\",\n")
                    }
                    append("  \"recommended_actives\": [\"string\"]\n")
                    append("}\n")
                }

                // Parts are sent in this order: the prompt, then each image preceded by its text
                // label, with the baseline photo last, so each label sits directly before the
                // image it names.
                val partsArray = JSONArray()
                partsArray.put(JSONObject().put("text", promptText))

                // Explicitly label Image 1 as Frontal Face
                partsArray.put(JSONObject().put("text", "Image 1: Primary Frontal Face (Center T-zone, Forehead, Nose, Chin, anterior cheeks)"))
                // NO_WRAP above keeps the Base64 text on a single line, as a JSON string value
                // needs; the frontal image is attached on every request.
                partsArray.put(
                    JSONObject().put(
                        "inline_data",
                        JSONObject().apply {
                            put("mime_type", "image/jpeg")
                            put("data", base64Image)
                        }
                    )
                )

                // Cheek images are attached only when their bytes loaded, which is the same
                // condition that lists them in the multi-angle section of the prompt.
                if (rightCheekBytes != null) {
                    val rightCheekBase64 = Base64.encodeToString(rightCheekBytes, Base64.NO_WRAP)
                    partsArray.put(JSONObject().put("text", "Image 2: Right Profile (Right Cheek & Mandibular Jawline)"))
                    partsArray.put(
                        JSONObject().put(
                            "inline_data",
                            JSONObject().apply {
                                put("mime_type", "image/jpeg")
                                put("data", rightCheekBase64)
                            }
                        )
                    )
                }

                if (leftCheekBytes != null) {
                    val leftCheekBase64 = Base64.encodeToString(leftCheekBytes, Base64.NO_WRAP)
                    partsArray.put(JSONObject().put("text", "Image 3: Left Profile (Left Cheek & Mandibular Jawline)"))
                    partsArray.put(
                        JSONObject().put(
                            "inline_data",
                            JSONObject().apply {
                                put("mime_type", "image/jpeg")
                                put("data", leftCheekBase64)
                            }
                        )
                    )
                }

                // Optionally attach baseline photo byte comparison if baseline exists
                if (!isBaseline && baselineScan != null) {
                    // The explicit null check beside !isBaseline lets the compiler smart-cast
                    // baselineScan here. If the baseline photo cannot be loaded or compresses to
                    // no bytes, the request goes out without a baseline image while the prompt
                    // still asks for a comparison.
                    val baselinePair = loadAndCompressImage(context, baselineScan.photoUri)
                    if (baselinePair != null) {
                        val baselineBytes = baselinePair.first
                        // Only the bytes are uploaded, so the baseline bitmap is freed right away.
                        if (!baselinePair.second.isRecycled) baselinePair.second.recycle()

                        if (baselineBytes.isNotEmpty()) {
                            val baselineBase64 = Base64.encodeToString(baselineBytes, Base64.NO_WRAP)
                            partsArray.put(JSONObject().put("text", "Baseline reference photo for direct visual comparison:"))
                            partsArray.put(
                                JSONObject().put(
                                    "inline_data",
                                    JSONObject().apply {
                                        put("mime_type", "image/jpeg")
                                        put("data", baselineBase64)
                                    }
                                )
                            )
                        }
                    }
                }

                // A single user turn holds all the parts; response_mime_type asks the service for
                // a JSON-only reply, which is what allows the returned text to be parsed directly
                // as a JSONObject below.
                val requestPayload = JSONObject().apply {
                    put("contents", JSONArray().put(
                        JSONObject().put("parts", partsArray)
                    ))
                    put("generationConfig", JSONObject().apply {
                        put("response_mime_type", "application/json")
                    })
                }

                // Encoded once and reused for every model attempt; fixed-length streaming needs
                // this byte length, which differs from the character count when the prompt holds
                // non-ASCII text such as the degree sign.
                val requestBodyBytes = requestPayload.toString().toByteArray(Charsets.UTF_8)
                val apiKey = getApiKey(context)

                // Try each candidate model in turn until one returns a parsable answer
                if (apiKey.isNotBlank()) {
                    // Models are tried strictly in list order, each with a new connection, and the
                    // loop ends at the first answer that parses.
                    for (model in CANDIDATE_MODELS) {
                        // The NoFaceDetectedException clause comes before the general one and
                        // Kotlin takes the first matching clause, so a no-face result ends the
                        // whole scan instead of being retried on the next model or passed to the
                        // on-device engine.
                        try {
                            // The model name goes into the path and the key into the query string,
                            // so the same body reaches a different model on each pass.
                            val urlString = "$baseUrl/v1beta/models/$model:generateContent?key=$apiKey"
                            val url = URL(urlString)
                            val connection = url.openConnection() as HttpURLConnection
                            connection.requestMethod = "POST"
                            // Each attempt may wait up to 12 seconds to connect and 25 seconds per
                            // read, so several unreachable models delay the on-device fallback by
                            // those waits one after another.
                            connection.connectTimeout = 12000
                            connection.readTimeout = 25000
                            connection.doOutput = true
                            // Fixed-length mode sets Content-Length and streams the body without
                            // buffering it in the connection; it must be set before the output
                            // stream is opened, and the bytes written must match this size
                            // exactly.
                            connection.setFixedLengthStreamingMode(requestBodyBytes.size)
                            connection.setRequestProperty("Content-Type", "application/json")

                            // Write payload bytes
                            connection.outputStream.use { os ->
                                os.write(requestBodyBytes)
                                os.flush()
                            }

                            // Reading responseCode completes the request and waits for the status;
                            // any status other than 200 leads to the next model.
                            val responseCode = connection.responseCode
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                val responseText = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                                val responseJson = JSONObject(responseText)

                                // Isolate actual output text from candidates wrapper
                                val textResponse = responseJson.getJSONArray("candidates")
                                    .getJSONObject(0)
                                    .getJSONObject("content")
                                    .getJSONArray("parts")
                                    .getJSONObject(0)
                                    .getString("text")

                                // The answer is a JSON document inside the first candidate's first
                                // text part; a missing key or text that is not valid JSON throws,
                                // and the general catch turns that into a move to the next model.
                                val parsedJson = JSONObject(textResponse)
                                // return@withContext leaves the whole lambda, so the remaining
                                // models are skipped while the finally block still runs after
                                // parseGeminiOutput has used the bitmap.
                                return@withContext parseGeminiOutput(
                                    scanId, dateStr, photoUriString, rightCheekUriClean, leftCheekUriClean, frontalBitmap, isBaseline, baselineScan, quizData, parsedJson
                                )
                            } else {
                                // Reading the error body is guarded on its own, so a missing or
                                // unreadable error stream cannot break the loop; after this branch
                                // the loop goes on to the next model.
                                val errText = try {
                                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                                } catch (_: Exception) { "" }
                                val exc = Exception("HTTP $responseCode from $model: $errText")
                                // Continue to next model
                            }
                        } catch (e: NoFaceDetectedException) {
                            // The model saw no face: the scan stops here, as on the device
                            throw e
                        } catch (e: Exception) {
                            // Continue to next model
                        }
                    }
                }

                // Fall back to the on-device engine if no Gemini request succeeded
                val onDeviceResult = OnDeviceFaceAcneEngine.analyzeBitmap(frontalBitmap)
                // Reached when the key is blank or every model failed; the on-device engine reuses
                // the frontal bitmap that already passed the quality gate, and this expression's
                // value becomes the lambda's result. The cheek URIs passed here are the original
                // arguments, not the blank-filtered ones given to parseGeminiOutput.
                buildDeepClinicalRecord(onDeviceResult, isBaseline, baselineScan, scanId, dateStr, photoUriString, rightCheekUriString, leftCheekUriString, is360Scan, quizData)

        } finally {
            // Recycle the frontal bitmap on every exit path
            if (!frontalBitmap.isRecycled) frontalBitmap.recycle()
        }
    }


}
