/*
 * Pairs before and after image URLs and dates under one timeline label.
 */
package com.example.facedoctor.data.model

data class ComparisonPhotoPair(
    val id: String,
    val timelineLabel: String,
    val beforeDate: String,
    val afterDate: String,
    val beforeImageUrl: String,
    val afterImageUrl: String
)
