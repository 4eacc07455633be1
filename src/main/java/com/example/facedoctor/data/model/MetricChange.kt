/*
 * Immutable record of one metric's signed whole-number percentage change, grouped by a category
 * string.
 */
package com.example.facedoctor.data.model

data class MetricChange(
    val id: String,
    val name: String,
    val subtitle: String,
    val deltaPercent: Int, // e.g. +8 or -15
    val isPositiveTrend: Boolean,
    val category: String
)
