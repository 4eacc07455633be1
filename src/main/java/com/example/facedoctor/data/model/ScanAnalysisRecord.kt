/*
 * Holds one face scan's result as an immutable value: photo URIs, text observations,
 * recommendations, optional change values against an earlier scan, and optional structured
 * assessments. Default values fill in the capture time, a display date and the score fields when
 * callers leave them out.
 */
package com.example.facedoctor.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The id, the main photo, the baseline flag, the scan number, the observations and both required
 * recommendation lists have no defaults. The dateFormatted default formats the current moment in
 * the device locale, separately from timestamp, so passing an older timestamp does not change that
 * date. The comparison fields, previousPhotoUri, the four deltas and whatChanged, stay null unless
 * they are set.
 */
data class ScanAnalysisRecord(
    val id: String,
    val timestamp: Long = System.currentTimeMillis(),
    val dateFormatted: String = SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date()),
    val photoUri: String,
    val rightCheekPhotoUri: String? = null,
    val leftCheekPhotoUri: String? = null,
    val isMultiAngleScan: Boolean = false,
    val isBaseline: Boolean,
    val scanNumber: Int,
    val overallSummary: String,
    val poreObservation: String,
    val rednessObservation: String,
    val breakoutObservation: String,
    val textureObservation: String,
    val oilBalanceObservation: String,
    val recommendedActives: List<String>,
    val routineRecommendations: List<String>,
    val pmRoutineRecommendations: List<String> = emptyList(),
    val previousPhotoUri: String? = null,
    val breakoutsDelta: Int? = null,
    val rednessDelta: Int? = null,
    val textureDelta: Int? = null,
    val darkSpotsDelta: Int? = null,
    val whatChanged: String? = null,
    val detectedLesions: List<DetectedSkinLesion> = emptyList(),
    val gagsAssessment: ClinicalGagsAssessment? = null,
    val itaColorimetry: ItaColorimetryAssessment? = null,
    val faceBox2d: List<Int>? = null,
    val isFaceDetected: Boolean = true,

    val skinHealthScores: SkinHealthScores = SkinHealthScores(),
    val skinAgeRange: SkinAgeRange = SkinAgeRange(20, 24),
    val topConcerns: List<String> = emptyList(),
    val doctorVerdictSummary: String = "",
    val doTips: List<String> = emptyList(),
    val dontTips: List<String> = emptyList(),
    val clinicalEtiology: ClinicalEtiologyReport? = null
)
