/*
 * Holds one routine step, which by default is marked for both morning and night.
 */
package com.example.facedoctor.data.model

data class RoutineStep(
    val id: Int,
    val category: String,
    val title: String,
    val dosage: String,
    val description: String,
    val imageUrl: String,
    val isMorning: Boolean = true,
    val isNight: Boolean = true
)
