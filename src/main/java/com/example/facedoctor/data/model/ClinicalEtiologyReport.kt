/*
 * Holds the outcome of an etiology analysis: the leading archetype's id, display name and
 * probability, plus per-archetype probabilities keyed by id, attributions, stop protocol, pharmacy
 * items and a referral flag with reason. The getters store nothing; they reread constructor values
 * under second names or look up fixed keys in the probability map.
 */
package com.example.facedoctor.data.model

data class ClinicalEtiologyReport(
    val primaryArchetype: String,
    val primaryArchetypeDisplayName: String, // friendly name for UI
    val primaryProbability: Int,
    val archetypeProbabilities: Map<String, Int> = emptyMap(),
    val detailedArchetypes: List<ArchetypeAttribution> = emptyList(),
    val rootCauseAttribution: Map<String, Int> = emptyMap(),
    val whatToStopProtocol: List<String> = emptyList(),
    val affordablePharmacyGuide: List<AffordableGenericItem> = emptyList(),
    val isDoctorReferralRecommended: Boolean = false,
    val doctorReferralReason: String? = null,
    val calculatedAt: String = ""
) {
    // Alias properties
    val dominantArchetype: String get() = primaryArchetypeDisplayName
    /**
     * dominantArchetype gives the display name, while this one gives the raw id, so the two
     * differ.
     */
    val dominantArchetypeId: String get() = primaryArchetype
    val dominantProbability: Int get() = primaryProbability
    
    val isReferralNeeded: Boolean get() = isDoctorReferralRecommended
    /**
     * Both this and isReferralNeeded read the same flag and always agree.
     */
    val requiresDermatologistReferral: Boolean get() = isDoctorReferralRecommended
    val dermatologistReferralReason: String? get() = doctorReferralReason
    val whatToStopProtocols: List<String> get() = whatToStopProtocol
    val attributions: List<ArchetypeAttribution> get() = detailedArchetypes
    
    // Per-archetype probabilities, 0 when absent
    val hormonalScore: Int get() = archetypeProbabilities["hormonal_androgen_surge"] ?: 0
    /**
     * Each key must match an id used in archetypeProbabilities exactly; any other spelling
     * silently yields 0.
     */
    val metabolicDietScore: Int get() = archetypeProbabilities["metabolic_diet_igf1"] ?: 0
    val barrierBreakdownScore: Int get() = archetypeProbabilities["iatrogenic_barrier_breakdown"] ?: 0
    val malasseziaFungalScore: Int get() = archetypeProbabilities["malassezia_fungal_folliculitis"] ?: 0
    val mechanicalMicrobialScore: Int get() = archetypeProbabilities["mechanical_microbial"] ?: 0
}
