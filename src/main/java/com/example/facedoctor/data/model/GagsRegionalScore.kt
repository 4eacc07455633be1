package com.example.facedoctor.data.model

/**
 * Represents the clinical score calculation breakdown for a specific facial region.
 */
data class GagsRegionalScore(
    val region: String,              // Internal region identifier
    val regionDisplayName: String,
    val locationFactor: Int,         // Weight of the region
    val maxGrade: Int,               // Highest grade detected in this region
    val localScore: Int,             // Score of this region
    val lesionCount: Int
)
