/*
 * Scores a list of detected skin lesions with a weighted regional grading scheme and builds a full
 * assessment from that score. Each lesion's free-text region and type are first normalized into
 * one of five region keys and a grade from 1 to 4. The highest grade per region is then multiplied
 * by that region's factor, and the products are summed. That total, plus whether any grade-4
 * lesion exists, picks the severity label, referral note, treatment path and morning and night
 * routines from fixed text tables.
 */
package com.example.facedoctor.data.clinical

import com.example.facedoctor.data.model.ClinicalGagsAssessment
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.GagsRegionalScore

object ClinicalGagsEngine {

    /**
     * Region weights; regions are scored by iterating this map, so its keys must match what
     * normalizeRegionKey returns or lesions would be silently dropped. The maximum total is 2*4*3
     * + 1*4*2 = 32, the denominator used in the referral note.
     */
    private val REGION_FACTORS = mapOf(
        "forehead" to 2,
        "right_cheek" to 2,
        "left_cheek" to 2,
        "nose" to 1,
        "chin" to 1
    )

    /**
     * Every key normalizeRegionKey can return is present here, so the "Face" fallback below is not
     * reached from computeAssessment.
     */
    internal val REGION_NAMES = mapOf(
        "forehead" to "Forehead",
        "right_cheek" to "Right Cheek",
        "left_cheek" to "Left Cheek",
        "nose" to "Nose",
        "chin" to "Chin & Jawline"
    )

    fun computeAssessment(lesions: List<DetectedSkinLesion>): ClinicalGagsAssessment {
        // 1. Map and clean up lesion region & grades
        val cleanedLesions = lesions.map { lesion ->
            val mappedRegion = normalizeRegionKey(lesion.facialRegion)
            // A model-supplied grade in 1..4 is kept; anything else is inferred from the lesion
            // type text.
            val grade = deriveSeverityGrade(lesion.lesionType, lesion.severityGrade)
            val gradeLabel = getGradeLabel(grade)

            lesion.copy(
                facialRegion = mappedRegion,
                severityGrade = grade,
                severityLabel = gradeLabel,
                regionDisplayName = REGION_NAMES[mappedRegion] ?: "Face"
            )
        }

        // 2. Compute regional scores
        val groupedByRegion = cleanedLesions.groupBy { it.facialRegion }
        // Iterating the factor table rather than the grouped lesions means all five regions appear
        // in the result, with maxGrade 0 and localScore 0 where nothing was found.
        val regionalScores = REGION_FACTORS.map { (regionKey, factor) ->
            val regionLesions = groupedByRegion[regionKey] ?: emptyList()
            // Only the worst lesion counts: a forehead with grades 1, 1 and 3 gives maxGrade 3 and
            // localScore 2*3 = 6, whatever the lesion count.
            val maxGrade = if (regionLesions.isEmpty()) 0 else regionLesions.maxOf { it.severityGrade }
            
            GagsRegionalScore(
                region = regionKey,
                regionDisplayName = REGION_NAMES[regionKey] ?: regionKey.replaceFirstChar { it.uppercase() },
                locationFactor = factor,
                maxGrade = maxGrade,
                localScore = factor * maxGrade,
                lesionCount = regionLesions.size
            )
        }

        // 3. Aggregate Total GAGS
        val totalScore = regionalScores.sumOf { it.localScore }
        val maxSeverityGrade = if (cleanedLesions.isEmpty()) 0 else cleanedLesions.maxOf { it.severityGrade }
        // A single grade-4 lesion forces referral even when the total is low.
        val hasNodular = maxSeverityGrade >= 4
        val needsDerm = totalScore >= 21 || hasNodular

        // 4. Classify severity level
        val (severityLevel, diagnosticLabel) = when {
            // Every lesion gets a grade of at least 1 and lands in a region with factor at least
            // 1, so a zero total occurs only for an empty list.
            totalScore == 0 && lesions.isEmpty() -> Pair("Clear", "Clear Skin (No Active Lesions)")
            // Checked before the score bands, so one grade-4 lesion on the nose (total 4) is still
            // labeled Severe.
            hasNodular -> Pair("Severe", "Severe Nodulocystic Acne")
            totalScore in 1..10 -> {
                // Example: a total of 6 made only of grade-1 lesions yields the comedonal label,
                // while any grade-2 or higher lesion switches it to papulocomedonal.
                if (cleanedLesions.any { it.severityGrade >= 2 }) {
                    Pair("Mild", "Mild Papulocomedonal Acne")
                } else {
                    Pair("Mild", "Mild Comedonal Acne")
                }
            }
            totalScore in 11..20 -> {
                // Within 11..20, any grade-3 lesion selects the papulopustular label.
                if (cleanedLesions.any { it.severityGrade >= 3 }) {
                    Pair("Moderate", "Moderate Papulopustular Acne")
                } else {
                    Pair("Moderate", "Moderate Inflammatory Acne")
                }
            }
            else -> Pair("Severe", "Severe Inflammatory Acne")
        }

        // 5. Referral note
        val referralNote = when {
            hasNodular -> "Nodular/cystic lesion detected. High risk of permanent dermal scarring. Clinical protocols recommend professional dermatologist evaluation for oral isotretinoin or intralesional therapy."
            // Reached only for totals 21..32 without a grade-4 lesion.
            totalScore >= 21 -> "Severe GAGS score ($totalScore/32) across multiple facial zones. Systemic medical therapy is recommended under clinical dermatologist supervision."
            else -> null
        }

        // 6. Recommended Management Protocol
        val treatmentProtocol = when {
            // Uses the same condition as needsDerm, so the referral flag and this path agree.
            totalScore >= 21 || hasNodular -> "Urgent Dermatologist Clinical Referral"
            totalScore in 11..20 -> "Dual Anti-bacterial & Retinoid Protocol"
            totalScore in 1..10 -> "Targeted Keratolytic & Barrier Protocol"
            else -> "Preventative Barrier & Photoprotection Maintenance"
        }

        // 7. Diagnostic Summary
        val diagnosticSummary = when {
            // Chosen by total score alone; hasNodular plays no part here or in the two routines
            // below.
            totalScore == 0 -> "Skin barrier is healthy with no visible active inflammatory or comedonal lesions. Maintain daily non-comedogenic hydration and broad-spectrum photoprotection."
            totalScore in 1..10 -> "Mild localized acne characterized predominantly by early-stage follicular plugging (comedones) and minor superficial papules. Readily treatable with topical keratolytics."
            totalScore in 11..20 -> "Moderate inflammatory acne exhibiting active erythematous papules and pustules across multiple facial quadrants. Requires a targeted dual antimicrobial and retinoid regimen."
            else -> "Severe widespread acne with deep dermal inflammatory activity. High risk of irreversible atrophic scarring without systemic clinical management."
        }

        // 8. Morning routine
        val morningRoutine = when {
            // The routine bands follow the same score thresholds as the classification: 21 and
            // above, 11..20, 1..10, and zero.
            totalScore >= 21 -> listOf(
                "Gentle hydrating cleanser (pH 5.5, no harsh scrubs)",
                "Prescription spot treatment (as advised by dermatologist)",
                "Ceramide-rich barrier recovery lotion",
                "Broad-spectrum mineral SPF 50+ (zinc oxide, non-comedogenic)"
            )
            totalScore in 11..20 -> listOf(
                "Gentle foaming cleanser with 1.5% Salicylic Acid",
                "2.5% Micronized Benzoyl Peroxide thin layer over active breakouts",
                "Lightweight oil-free hyaluronic gel moisturizer",
                "Broad-spectrum matte SPF 50+"
            )
            totalScore in 1..10 -> listOf(
                "Gentle low-pH salicylic acid or gel cleanser",
                "Niacinamide 4-5% + Zinc serum to regulate sebum",
                "Lightweight barrier moisturizer with Ceramides",
                "Daily broad-spectrum SPF 50+"
            )
            else -> listOf(
                "Gentle hydrating cleanser",
                "Antioxidant Vitamin C / Hyaluronic serum",
                "Ceramide barrier cream",
                "Broad-spectrum SPF 50+"
            )
        }

        // 9. Night routine
        val nightRoutine = when {
            totalScore >= 21 -> listOf(
                "Ultra-gentle cleansing lotion (pat dry, no rubbing)",
                "Cica / Centella Asiatica soothing barrier balm",
                "Consult dermatologist for oral isotretinoin or topical prescription retinoids",
                "Strict instruction: Absolutely no picking or manual extraction"
            )
            totalScore in 11..20 -> listOf(
                "Micellar water pre-cleanse + gentle cream cleanser",
                "Wait 10 minutes until skin is completely dry",
                "Pea-sized amount of 0.1% Adapalene or Retinoid across affected zones",
                "Soothing Ceramide NP & Centella barrier recovery cream"
            )
            totalScore in 1..10 -> listOf(
                "Gentle cleansing milk or gel",
                "Alternate nights: 0.1% Adapalene / Retinol or 2% BHA Salicylic Acid",
                "Hyaluronic acid + Ceramide hydrating cream",
                "Hydrocolloid patch over any tender spots"
            )
            else -> listOf(
                "Gentle hydrating cleanser",
                "Peptide or ceramide renewal night cream",
                "Lip barrier balm"
            )
        }

        return ClinicalGagsAssessment(
            globalScore = totalScore,
            severityLevel = severityLevel,
            clinicalClassification = diagnosticLabel,
            dermatologistSummary = diagnosticSummary,
            requiresMedicalReferral = needsDerm,
            medicalReferralReason = referralNote,
            regionalScores = regionalScores,
            primaryTreatmentPath = treatmentProtocol,
            dailyRoutineAm = morningRoutine,
            dailyRoutinePm = nightRoutine
        )
    }

    /**
     * Matching is by substring in a fixed order, so the first rule that hits wins: "brow above
     * left cheek" becomes forehead, a bare "cheek" becomes left_cheek, and an empty or
     * unrecognized string also becomes forehead.
     */
    internal fun normalizeRegionKey(rawRegion: String): String {
        val r = rawRegion.lowercase().trim()
        return when {
            r.contains("forehead") || r.contains("brow") -> "forehead"
            r.contains("right") && r.contains("cheek") -> "right_cheek"
            r.contains("left") && r.contains("cheek") -> "left_cheek"
            r.contains("cheek") -> "left_cheek" // fallback
            r.contains("nose") || r.contains("nasal") -> "nose"
            r.contains("chin") || r.contains("jaw") || r.contains("mandible") -> "chin"
            else -> "forehead" // default fallback
        }
    }

    internal fun deriveSeverityGrade(lesionType: String, suggestedGrade: Int): Int {
        // Out-of-range values such as 0, negatives or 5 fall through to the text rules.
        if (suggestedGrade in 1..4) return suggestedGrade
        val typeLower = lesionType.lowercase()
        return when {
            // Order matters: "pustule" contains "pus" and is caught before the papule check; any
            // type matching no rule gets grade 1, so the result is always within 1..4.
            typeLower.contains("nodule") || typeLower.contains("cyst") -> 4
            typeLower.contains("pustule") || typeLower.contains("pus") -> 3
            typeLower.contains("papule") || typeLower.contains("inflamm") -> 2
            typeLower.contains("comedone") || typeLower.contains("blackhead") || typeLower.contains("whitehead") || typeLower.contains("pore") -> 1
            else -> 1
        }
    }

    /**
     * The else branch handles grades outside 1..4, which deriveSeverityGrade does not produce.
     */
    internal fun getGradeLabel(grade: Int): String {
        return when (grade) {
            1 -> "Mild (Grade 1 • Comedonal)"
            2 -> "Moderate (Grade 2 • Inflammatory Papule)"
            3 -> "Moderate-to-Severe (Grade 3 • Purulent Pustule)"
            4 -> "Severe (Grade 4 • Deep Nodule/Cyst)"
            else -> "Grade $grade"
        }
    }
}
