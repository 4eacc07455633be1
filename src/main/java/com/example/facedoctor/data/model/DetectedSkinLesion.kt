package com.example.facedoctor.data.model

/**
 * Holds the structured metadata for a single detected skin lesion cluster.
 */
data class DetectedSkinLesion(
    val id: String,                  // Unique ID
    val index: Int,                  // Sequence index of the lesion
    val lesionType: String,          // Technical lesion type tag
    val displayName: String,         // Human readable diagnosis name
    val severityGrade: Int,          // Severity grade of the lesion
    val severityLabel: String,       // Human readable severity label
    val facialRegion: String,        // Internal region identifier
    val regionDisplayName: String,   // Human readable region name
    val box2d: List<Int>,            // Bounding box coordinates of the lesion
    val confidence: Float = 0.9f,     // Detection confidence
    val clinicalDescription: String,
    val primaryActive: String,       // Primary active ingredient
    val amAction: String,            // Morning actions
    val pmAction: String,            // Night actions
    val contraindicationWarning: String = "Do NOT squeeze or extract \u2014 high risk of follicular rupture and permanent scarring"
)
