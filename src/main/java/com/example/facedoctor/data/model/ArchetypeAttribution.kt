/*
 * Describes one archetype's share of a result; only the id, display name and integer percentage
 * are required, and the rest have defaults.
 */
package com.example.facedoctor.data.model

data class ArchetypeAttribution(
    val archetypeId: String,
    val displayName: String,
    val probabilityPercentage: Int,
    val confidenceScore: Float = 0.85f,
    val primaryTriggerFactors: List<String> = emptyList(),
    val clinicalMechanism: String = "",
    val whatToStopProtocol: List<String> = emptyList(),
    val recommendedPharmacyGeneric: String = ""
) {
    /**
     * Alias that just reads probabilityPercentage, so both names always return the same value.
     */
    val probabilityPercent: Int get() = probabilityPercentage
}
