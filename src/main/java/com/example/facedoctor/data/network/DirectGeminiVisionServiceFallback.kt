/*
 * Builds a short offline chat reply. The latest message is matched against keyword stems in a
 * fixed topic order, and the first topic that matches picks a canned reply. That reply is filled
 * with the profile name, climate or skin type and any follow-up hints, and enforceWordLimit then
 * trims the result.
 */
package com.example.facedoctor.data.network

import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.UserProfile

/** Keeps the first [n] whitespace-separated words of [text]. */
fun DirectGeminiVisionService.enforceWordLimit(text: String, n: Int): String {
    val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Text within the limit is returned trimmed with its spacing kept, while longer text is
    // rejoined with single spaces.
    return if (words.size <= n) text.trim() else words.take(n).joinToString(" ")
}

/**
 * Offline reply of Dr. Shruti Shah, chosen by the topic of [lastUserMessage] (already lowercased),
 * checked in this order: picking, feelings, food and lifestyle, timeline, general.
 */
fun DirectGeminiVisionService.generateSmartFallbackResponse(
    lastUserMessage: String,
    profile: UserProfile,
    followUp: ClinicalFollowUpAnswers?
): String {
    // A stem must start a word but may run on, so 'pick' matches 'picking'. Matching is
    // case-sensitive and relies on the message already being lowercased.
    fun mentions(vararg stems: String) = Regex("\\b(${stems.joinToString("|")})").containsMatchIn(lastUserMessage)

    val name = profile.name
    // A null follow-up counts as false here.
    val darkMarks = followUp?.leavesDarkBrownMarksAfterHealing == true
    val climate = profile.climate.lowercase()
    val humid = climate.contains("humid") || climate.contains("hot") || climate.contains("tropical")

    // The first matching branch wins, so a message about picking and food gets the picking reply.
    val reply = when {
        mentions("pop", "pick", "squeez", "burst", "press", "phod", "fod", "touch") ->
            "Please don't pop or pick it, $name! Squeezing pushes the infection deeper and leaves pits and marks. " +
                "Ice it for a minute or put on a pimple patch and let it heal." +
                if (darkMarks) " Your skin marks easily, so sunscreen every morning keeps those spots from darkening." else ""

        // 'depressed' reaches this branch, because the picking stem 'press' must start a word.
        mentions("sad", "insecure", "bull", "teas", "ugly", "depress", "confiden", "embarrass", "low", "upset", "cry", "ashamed", "hate") ->
            "$name, acne is temporary and doesn't define you. Don't let anyone who teases you shake your confidence or focus. " +
                "Stress raises cortisol, which makes breakouts worse, so be gentle with yourself. We will clear this together."

        mentions("food", "diet", "eat", "sugar", "sweet", "dairy", "milk", "chocolate", "junk", "water", "sleep", "pillow", "lifestyle", "whey", "gym", "khana") ->
            "Good question, $name! Drink 2.5-3 litres of water a day, wash your pillowcase twice a week and cut down on excess sugar and dairy." +
                if (humid) " In your ${profile.climate} weather, rinse your face after sweating." else " Sleep well and stay consistent."

        mentions("how long", "when will", "kab", "kitn", "week", "days", "result", "time", "fast", "quick") ->
            "Skin takes 2-4 weeks of consistency to show clear results, $name. Follow your morning and night routine daily, " +
                "and don't switch products too soon. Small changes first, then visible calm."

        else -> {
            // Dandruff is checked first, so at most one hint is appended.
            val hint = when {
                followUp?.hasScalpDandruffOrItchyForehead == true ->
                    " Your dandruff and itchy forehead hint at a fungal link, so use an anti-dandruff shampoo twice a week."
                darkMarks -> " Your spots leave dark marks, so SPF 50 every morning is a must."
                else -> ""
            }
            "Hi $name! For your ${profile.skinType.lowercase()} skin in ${profile.climate} weather, keep it simple: " +
                "gentle cleanser, light moisturiser and sunscreen.$hint I'm right here with you."
        }
    }
    // The longest reply, picking with dark marks, is 44 words plus the name, so only a name of
    // more than six words gets cut.
    return enforceWordLimit(reply, 50)
}
