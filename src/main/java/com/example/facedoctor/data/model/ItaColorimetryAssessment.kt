/*
 * Immutable result of a colour assessment that holds an angle in degrees, three CIE colour
 * coordinates, text risk labels, and lists of suggested and contraindicated actives.
 */
package com.example.facedoctor.data.model

data class ItaColorimetryAssessment(
    val itaDegrees: Float,
    val toneCategory: String,
    val cieL: Float, // Luminance
    val cieA: Float, // Red-Green index
    val cieB: Float, // Yellow-Blue index
    val pihRiskLevel: String,
    val melaninReactivityDescription: String,
    val recommendedActivesForPih: List<String>,
    val contraindications: List<String>
)
