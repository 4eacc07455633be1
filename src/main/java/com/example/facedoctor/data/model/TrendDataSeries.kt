/*
 * Holds a metric's plotted values, preformatted delta text and date labels, whose default lists
 * five entries.
 */
package com.example.facedoctor.data.model

data class TrendDataSeries(
    val metricName: String,
    val deltaPercentText: String,
    val points: List<Float>,
    val dateLabels: List<String> = listOf("Aug 26", "Sep 2", "Sep 9", "Sep 16", "Sep 23")
)
