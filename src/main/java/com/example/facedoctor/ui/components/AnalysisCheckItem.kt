package com.example.facedoctor.ui.components

/**
 * As a data class, items with the same label and flags compare equal.
 */
data class AnalysisCheckItem(
    val label: String,
    val isDone: Boolean,
    val isActive: Boolean
)
