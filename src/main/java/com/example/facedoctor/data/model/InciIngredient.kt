/*
 * Immutable value record for one ingredient, pairing its raw and standardized names with a
 * whole-number comedogenic rating and free-text risk notes.
 */
package com.example.facedoctor.data.model

data class InciIngredient(
    val name: String,
    val standardizedName: String,
    val comedogenicRating: Int,
    val category: String,
    val function: String,
    val poreRiskLevel: String,
    val clinicalNotes: String
)
