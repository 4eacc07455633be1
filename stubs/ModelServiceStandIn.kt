/*
 * Stand-in for the real model service (the generateContent endpoint of the Gemini API), for tests
 * and local runs. It is not the model: it answers fixed, recognisable text built from the request.
 *
 *   POST /v1beta/models/{model}:generateContent?key=K   on 127.0.0.1, on a free port
 *
 * - missing or wrong key -> 400; a model other than [knownModel] -> 404 (so the app's candidate
 *   loop moves on to its next model);
 * - a request with an inline_data image part (analysis) -> the JSON schema of the analysis prompt:
 *   a face, one lesion with its box and region, verdict, routines, tips, and deltas when the prompt
 *   says FOLLOW-UP; with [noFace] set -> face_detected false;
 * - any other request (chat) -> a reply of more than 50 words that quotes the patient's last line.
 * Either answer is wrapped as candidates[0].content.parts[0].text, as the real service does.
 *
 * The app reads its address from the system property facedoctor.model.baseUrl. For a local run,
 * start main() (on the test classpath) and pass that property to the app process.
 */
package com.example.facedoctor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ModelServiceStandIn(
    val knownModel: String = "gemini-2.0-flash",
    val apiKey: String = "stand-in-key"
) : AutoCloseable {

    /** When set, analysis requests are answered with face_detected false. */
    @Volatile var noFace = false

    /** Model names in the order they were asked for, known or not. */
    val modelsAsked: MutableList<String> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val match = Regex("/v1beta/models/([^/:]+):generateContent").matchEntire(exchange.requestURI.path)
        if (exchange.requestMethod != "POST" || match == null) return reply(exchange, 404, error(404, "NOT_FOUND", "Unknown path"))
        val model = match.groupValues[1]
        modelsAsked += model
        val key = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
        if (key != apiKey) return reply(exchange, 400, error(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key."))
        if (model != knownModel) return reply(exchange, 404, error(404, "NOT_FOUND", "models/$model is not found for API version v1beta."))

        val parts = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            .getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        val partList = (0 until parts.length()).map { parts.getJSONObject(it) }
        val texts = partList.mapNotNull { it.optString("text").takeIf(String::isNotEmpty) }
        val answer = if (partList.any { it.has("inline_data") }) {
            analysis(followUp = texts.any { "FOLLOW-UP" in it }).toString()
        } else {
            val patientLine = texts.flatMap { it.lines() }.lastOrNull { it.startsWith("Patient: ") }?.removePrefix("Patient: ") ?: ""
            chatReply(patientLine)
        }
        val body = JSONObject().put("candidates", JSONArray().put(JSONObject()
            .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", answer))))
            .put("finishReason", "STOP")))
        reply(exchange, 200, body)
    }

    private fun analysis(followUp: Boolean): JSONObject {
        if (noFace) return JSONObject().put("face_detected", false)
        fun list(vararg items: String) = JSONArray(items.toList())
        return JSONObject()
            .put("face_detected", true)
            .put("face_box", JSONArray(listOf(120, 180, 880, 820)))
            .put("overall_score", 74)
            .put("overall_status", "Good")
            .put("estimated_skin_age", JSONObject().put("min", 23).put("max", 26))
            .put("scores", JSONObject().put("acne", 32).put("pores", 28).put("redness", 24).put("dark_spots", 18).put("hydration", 66))
            .put("top_concerns", list("Stand-in breakout on the left cheek"))
            .put("doctor_verdict_summary", VERDICT)
            .put("pore_observation", "Stand-in: pores are slightly open on the nose.")
            .put("redness_observation", "Stand-in: mild redness around the one spot.")
            .put("breakout_observation", "Stand-in: one inflamed papule on the left cheek.")
            .put("texture_observation", "Stand-in: texture is mostly even.")
            .put("oil_balance_observation", "Stand-in: a little shine on the T-zone.")
            .put("detected_lesions", JSONArray().put(JSONObject()
                .put("box_2d", JSONArray(listOf(560, 300, 590, 330)))
                .put("lesion_type", "papule")
                .put("display_name", LESION_NAME)
                .put("severity_grade", 2)
                .put("facial_region", "left_cheek")
                .put("clinical_description", "Stand-in: a small red raised bump.")
                .put("primary_active", "2.5% Benzoyl Peroxide")
                .put("am_action", "Stand-in: cleanse and apply sunscreen.")
                .put("pm_action", "Stand-in: thin layer of benzoyl peroxide on the spot.")
                .put("contraindication_warning", "Stand-in: do not squeeze.")))
            .put("am_routine", list("Stand-in AM cleanser", "Stand-in AM sunscreen"))
            .put("pm_routine", list("Stand-in PM cleanser", "Stand-in PM spot gel"))
            .put("do_tips", list("Stand-in: wash your pillowcase twice a week."))
            .put("dont_tips", list("Stand-in: don't pick the spot."))
            .put("recommended_actives", list("Stand-in Azelaic Acid 10%"))
            .apply {
                if (followUp) put("breakouts_delta", -7).put("redness_delta", -4).put("texture_delta", 3)
                    .put("what_changed", WHAT_CHANGED)
            }
    }

    private fun chatReply(patientLine: String) =
        "[stand-in doctor] You said: \"$patientLine\". That is a very common worry and it is easy to manage. " +
            "Wash your face gently twice a day, use a light gel moisturiser, apply sunscreen every morning and " +
            "please do not pick at any spot because that leaves dark marks. Give it two to four weeks of steady care " +
            "and you will see a change. $TAIL"

    private fun error(code: Int, status: String, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status))

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val LESION_NAME = "Stand-in Papule"
        const val VERDICT = "Stand-in verdict: one inflamed papule on the left cheek; gentle, steady care will settle it."
        const val WHAT_CHANGED = "Stand-in: fewer breakouts than at baseline."
        /** Closing words of the chat reply, past its 50th word: the app's word limit cuts them off. */
        const val TAIL = "These closing words are beyond the fifty word limit."

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ModelServiceStandIn(apiKey = args.firstOrNull() ?: "stand-in-key")
            println("Model service stand-in on ${standIn.baseUrl} (key ${standIn.apiKey}, model ${standIn.knownModel})")
            Thread.currentThread().join()
        }
    }
}
