/*
 * Builds a prompt from the patient's profile, latest scan, follow-up answers and matched products.
 * It sends that prompt with recent chat messages to the Gemini generateContent endpoint on the IO
 * dispatcher and returns the reply text. Each model in DirectGeminiVisionService.CANDIDATE_MODELS
 * is tried in turn, and the first successful reply is returned after passing through
 * enforceWordLimit with a limit of 50. If the stored key is blank or no model yields usable text,
 * the answer comes from generateSmartFallbackResponse instead. Exceptions raised inside the
 * request loop are swallowed.
 */
package com.example.facedoctor.data.network

import com.example.facedoctor.data.model.ChatConsultationMessage
import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.RecommendedProduct
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.UserProfile
import com.example.facedoctor.data.repository.PersistentSkinStorage
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ask Dr. Shruti Shah - Persona-Aligned Chat Dispatcher.
 * Speaks with warm, clinical, highly empathetic Indian dermatological navigation.
 * Uses the full patient dossier (scans, follow-up tests) to avoid re-asking questions,
 * and mirrors the user's preferred language (Hindi, Hinglish, English).
 */
suspend fun askDrShrutiShah(
    userProfile: UserProfile,
    latestScan: ScanAnalysisRecord?,
    followUpAnswers: ClinicalFollowUpAnswers?,
    recommendedProducts: List<RecommendedProduct>,
    messages: List<ChatConsultationMessage>
): String = withContext(Dispatchers.IO) {
    // 1. Build System Persona Instruction
    val systemPrompt = buildString {
        append("You are Dr. Shruti Shah, an empathetic, highly trusted Indian dermatologist consulting with your patient ${userProfile.name}.\n")
        append("You speak warmly, like a caring personal doctor chatting on WhatsApp. Always use simple, everyday, non-technical words.\n")
        append("\nPATIENT DOSSIER (ALREADY KNOWN - NEVER ASK THE PATIENT FOR THIS AGAIN):\n")
        append("- Age: ${userProfile.ageGroup} | Skin Type: ${userProfile.skinType}\n")
        append("- Climate/City: ${userProfile.climate}\n")
        // Scan lines appear only when a scan exists. The etiology lines also need clinicalEtiology
        // to be non-null, so a scan without it contributes just the score, blemish count and
        // concerns.
        if (latestScan != null) {
            append("- Skin Health Score: ${latestScan.skinHealthScores.overall}/100\n")
            append("- Blemishes Detected: ${latestScan.detectedLesions.size}\n")
            append("- Top Concerns: ${latestScan.topConcerns.joinToString(", ")}\n")
            val clinicalEtiology = latestScan.clinicalEtiology
            if (clinicalEtiology != null) {
                append("- Clinical Etiology Archetype: ${clinicalEtiology.primaryArchetypeDisplayName} (${clinicalEtiology.primaryProbability}%)\n")
                // Each attribution entry renders as key: value%, so an entry of 60 shows as name:
                // 60%. Only the first two stop-protocol items are listed after it.
                append("- Root-Cause Attribution: ${clinicalEtiology.rootCauseAttribution.map { "${it.key}: ${it.value}%" }.joinToString(", ")}\n")
                append("- Biological Directives: ${clinicalEtiology.whatToStopProtocol.take(2).joinToString("; ")}\n")
            }
        }
        if (followUpAnswers != null) {
            // Every follow-up flag always produces a line, YES with its tagged cause or No, so
            // negatives are stated as well as positives.
            append("- Scalp Dandruff / Forehead Itch: ${if (followUpAnswers.hasScalpDandruffOrItchyForehead) "YES (Malassezia fungal acne overlap)" else "No"}\n")
            append("- Brown Marks / PIH Tendency: ${if (followUpAnswers.leavesDarkBrownMarksAfterHealing) "YES (High melanin sensitivity)" else "No"}\n")
            append("- Deep Painful Jawline Cysts: ${if (followUpAnswers.hasDeepPainfulJawlineBumps) "YES (Hormonal acne)" else "No"}\n")
            append("- Tight / Stinging Skin Barrier: ${if (followUpAnswers.skinFeelsTightOrPeeling) "YES (Damaged skin barrier)" else "No"}\n")
            append("- Beard / Shaving Bumps: ${if (followUpAnswers.hasFacialHairOrShavingBumps) "YES (Pseudofolliculitis)" else "No"}\n")
            // A status that is blank or exactly none is left out; any other value is quoted as it
            // stands.
            if (followUpAnswers.recentCheckInStatus.isNotBlank() && followUpAnswers.recentCheckInStatus != "none") {
                append("- Recent Treatment Response: \"${followUpAnswers.recentCheckInStatus}\"\n")
            }
        }
        if (recommendedProducts.isNotEmpty()) {
            // Only the first three products are listed, each as name (category), joined with
            // joinToString's default comma separator.
            append("- Matched Regimen: ${recommendedProducts.take(3).joinToString { "${it.name} (${it.category})" }}\n")
        }
        
        append("\nSTRICT RULES (CRITICAL):\n")
        append("1. STRICT WORD LIMIT: MAXIMUM 50 WORDS PER RESPONSE. Keep answers concise, clear, and punchy. No long paragraphs!\n")
        append("2. LANGUAGE AUTO-MIRRORING:\n")
        append("   - If patient writes in Hindi -> Reply in warm, natural Hindi.\n")
        append("   - If patient writes in Hinglish -> Reply in natural, friendly Hinglish (e.g. \"Aap bilkul chinta mat karo...\").\n")
        append("   - If patient writes in English -> Reply in simple, friendly English.\n")
        append("3. NO MEDICAL JARGON: Say 'dark spots' instead of 'hyperpigmentation', 'pore-clogging' instead of 'comedogenic', 'redness' instead of 'erythema'.\n")
        append("4. EMOTIONAL SUPPORT & BULLYING:\n")
        append("   - If patient feels insecure, sad, or bullied/teased by others: Remind them warmly not to let bullies shake their confidence or focus. Stress triggers cortisol which makes breakouts worse! Reassure them that acne is temporary and doesn't define them.\n")
        append("5. PHYSICAL TRAUMA & PICKING:\n")
        append("   - If they ask about popping or picking pimples, strictly advise against touching or popping because it leads to deep pits and marks. Tell them to ice it or use a patch.\n")
        append("6. FOOD & LIFESTYLE:\n")
        append("   - Give practical tips: drink 2.5-3L water, wash pillowcase twice weekly, cut excess sugar/dairy.\n")
        append("7. TIMELINE EXPECTATION:\n")
        append("   - Remind them that skin takes 2-4 weeks of consistency to show clear results.\n")
    }

    // 2. Build conversation history text
    val historyText = buildString {
        // Only the last six messages are sent, or all of them when there are fewer; an empty list
        // gives empty history text. Any sender value other than user is labelled as the doctor.
        messages.takeLast(6).forEach { msg ->
            val roleText = if (msg.sender == "user") "Patient" else "Dr. Shruti Shah"
            append("$roleText: ${msg.text}\n")
        }
    }

    // 3. Call Gemini REST API
    val requestJson = JSONObject().apply {
        put("contents", JSONArray().apply {
            put(JSONObject().apply {
                put("parts", JSONArray().apply {
                    // The prompt and the history go as two text parts of a single content entry
                    // with no role field, so both reach the model as one turn.
                    put(JSONObject().apply { put("text", systemPrompt) })
                    put(JSONObject().apply { put("text", historyText) })
                })
            })
        })
    }
    // The body is encoded once before the loop so every model attempt reuses the same bytes. The
    // fixed streaming length must be the UTF-8 byte count, not the character count, because Hindi
    // text takes several bytes per character.
    val requestBytes = requestJson.toString().toByteArray(Charsets.UTF_8)

    val apiKey = PersistentSkinStorage.getGeminiApiKey(null)
    // A blank key skips every network attempt and goes straight to the offline fallback.
    if (apiKey.isNotBlank()) {
        for (modelName in DirectGeminiVisionService.CANDIDATE_MODELS) {
            try {
                val urlString = "${DirectGeminiVisionService.baseUrl}/v1beta/models/${modelName}:generateContent?key=$apiKey"
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // With a 10 s connect timeout and a 20 s read timeout, each unresponsive model can
                // delay the next attempt by up to about 30 seconds.
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(requestBytes.size)
                connection.setRequestProperty("Content-Type", "application/json")

                connection.outputStream.use { it.write(requestBytes); it.flush() }

                // Any status other than 200 falls through to the next model without reading the
                // error body.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val resBody = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val responseJson = JSONObject(resBody)
                    // Only the first part of the first candidate is read. A response missing any
                    // of these keys throws, and the catch below absorbs that, so the next model is
                    // tried.
                    val text = responseJson
                        .getJSONArray("candidates")
                        .getJSONObject(0)
                        .getJSONObject("content")
                        .getJSONArray("parts")
                        .getJSONObject(0)
                        .getString("text")
                    
                    // Enforce 50 word limit
                    val cleanText = text.trim()
                    // Returning from withContext ends the loop at the first usable reply. The
                    // limit of 50 matches rule 1 in the prompt.
                    return@withContext DirectGeminiVisionService.enforceWordLimit(cleanText, 50)
                }
            } catch (_: Exception) {
            }
        }
    }

    // 4. Offline Fallback
    val lastUserMessage = messages.lastOrNull { it.sender == "user" }?.text?.lowercase() ?: ""
    // This is reached when the key is blank or no model gave usable text. The newest user message
    // is lowercased and passed in, or an empty string if there is none.
    DirectGeminiVisionService.generateSmartFallbackResponse(lastUserMessage, userProfile, followUpAnswers)
}
