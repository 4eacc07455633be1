/*
 * Holds one product's ingredient-list analysis: safety score and verdict, flagged and safe
 * ingredient records, unlisted ingredients as plain strings, and advice.
 */
package com.example.facedoctor.data.model

data class InciAnalysisResult(
    val productName: String,
    val overallSafetyScore: Int,
    val overallVerdict: String,
    val totalIngredientsScanned: Int,
    val flaggedComedogenicCount: Int,
    val flaggedIngredients: List<InciIngredient>,
    val safeIngredients: List<InciIngredient>,
    val unlistedIngredients: List<String>,
    val dermatologistAdvice: String
)
