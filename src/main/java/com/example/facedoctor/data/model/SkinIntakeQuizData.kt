/*
 * Immutable record of intake quiz answers, held mostly as free-form text with preset defaults plus
 * a few flags and one count.
 */
package com.example.facedoctor.data.model

/**
 * Because every field has a default, a no-argument instance is already a full answer set;
 * activeAcidCount is the only numeric answer and has no bound.
 */
data class SkinIntakeQuizData(
    val ageGroup: String = "18–24",
    val primaryConcern: String = "Acne & Breakouts",
    val skinType: String = "Combination",
    val climate: String = "Moderate / Urban",
    val isCompleted: Boolean = false,

    // Advanced Medical Question Factors
    val parentAcneHistory: String = "None",
    val dietaryPattern: String = "Vegetarian",
    val dairyFrequency: String = "None",
    val usesWheyProtein: Boolean = false,
    val usesB12OrBiotin: Boolean = false,
    val highSugarRefinedCarbs: String = "Rarely",
    val menstrualCycleStatus: String = "Not Applicable",
    val stingsWithMoisturizer: Boolean = false,
    val activeAcidCount: Int = 0
)
