/*
 * Immutable set of six integer scores with preset defaults; no field is bounded to any range.
 */
package com.example.facedoctor.data.model

data class SkinHealthScores(
    val overall: Int = 80,
    val acne: Int = 15,
    val pores: Int = 25,
    val redness: Int = 12,
    val darkSpots: Int = 15,
    val hydration: Int = 75
)
