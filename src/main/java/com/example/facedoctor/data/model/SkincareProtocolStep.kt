/*
 * One routine step with a number, phase label, title and instruction text; no field has a default.
 */
package com.example.facedoctor.data.model

data class SkincareProtocolStep(
    val stepNumber: Int,
    val phase: String,
    val title: String,
    val instructions: String
)
