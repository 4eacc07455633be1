/*
 * Carries quiz answers and check-in tracking, all with defaults, so a no-argument instance is
 * valid.
 */
package com.example.facedoctor.data.model

data class ClinicalFollowUpAnswers(
    // Symptom checklist answers (quiz)
    val hasScalpDandruffOrItchyForehead: Boolean = false,
    val leavesDarkBrownMarksAfterHealing: Boolean = true,
    val hasDeepPainfulJawlineBumps: Boolean = false,
    val skinFeelsTightOrPeeling: Boolean = false,
    val hasFacialHairOrShavingBumps: Boolean = false,
    
    // Treatment check-in trackers
    val recentCheckInStatus: String = "none",
    val lastCheckInDate: String = ""
)
