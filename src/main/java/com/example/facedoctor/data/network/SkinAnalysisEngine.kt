package com.example.facedoctor.data.network

import android.content.Context
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinIntakeQuizData

/**
 * Turns the scan photos, the intake quiz and the optional baseline scan into one analysis record.
 */
interface SkinAnalysisEngine {
    suspend fun analyzePhoto(
        context: Context,
        photoUriString: String,
        rightCheekUriString: String?,
        leftCheekUriString: String?,
        quizData: SkinIntakeQuizData,
        baselineScan: ScanAnalysisRecord?
    ): ScanAnalysisRecord
}
