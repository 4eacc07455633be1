/*
 * Describes one generic product; the name, an integer estimated price and the purpose are
 * required, and the other strings default to empty.
 */
package com.example.facedoctor.data.model

data class AffordableGenericItem(
    val genericName: String,
    val brandExample: String = "",
    val concentration: String = "",
    val estimatedPriceInr: Int,
    val purpose: String,
    val targetArchetype: String = "",
    val instructions: String = ""
)
