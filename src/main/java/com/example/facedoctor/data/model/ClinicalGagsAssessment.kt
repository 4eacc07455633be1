/*
 * Immutable result of one skin assessment, with score, severity, summary, referral decision,
 * regional scores, treatment path and morning and evening routines.
 */
package com.example.facedoctor.data.model

/**
 * Referral reason defaults to null, and the lists default to empty.
 */
data class ClinicalGagsAssessment(
    val globalScore: Int,
    val severityLevel: String,
    val clinicalClassification: String,
    val dermatologistSummary: String,
    val requiresMedicalReferral: Boolean,
    val medicalReferralReason: String? = null,
    val regionalScores: List<GagsRegionalScore> = emptyList(),
    val primaryTreatmentPath: String,
    val dailyRoutineAm: List<String> = emptyList(),
    val dailyRoutinePm: List<String> = emptyList()
)
