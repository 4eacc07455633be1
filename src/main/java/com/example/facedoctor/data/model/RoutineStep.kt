package com.example.facedoctor.data.model

/**
 * By default a step belongs to both the morning and night routines.
 */
data class RoutineStep(
    val stepNumber: Int,
    val category: String,
    val name: String,
    val subtitle: String,
    val howToUse: String,
    val imageUrl: String,
    val isMorning: Boolean = true,
    val isNight: Boolean = true
)
