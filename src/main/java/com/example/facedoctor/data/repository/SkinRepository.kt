/*
 * Holds the app's skin data in one place. It exposes the stored user profile, fixed progress
 * metrics, trend series and a default five-step routine, and it builds personalized routine and
 * product lists. Profile changes are saved through PersistentSkinStorage and read back through its
 * flow, so the profile must be written there rather than held here. getPersonalizedRoutineSteps
 * picks the first usable source in order: the default routine when there is no scan, then the
 * scan's own instruction strings for the chosen time of day, then built-in steps tuned by the
 * scan's scores. Product ranking is handed straight to the clinical catalog.
 */
package com.example.facedoctor.data.repository

import com.example.facedoctor.data.clinical.IndianClinicalProductCatalog
import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.MetricChange
import com.example.facedoctor.data.model.RecommendedProduct
import com.example.facedoctor.data.model.RoutineStep
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinIntakeQuizData
import com.example.facedoctor.data.model.TrendDataSeries
import com.example.facedoctor.data.model.UserProfile
import kotlinx.coroutines.flow.StateFlow

/**
 * As a Kotlin object this is created once, on first access, and userProfile takes the storage flow
 * at that moment.
 */
object SkinRepository {

    /**
     * The persisted profile of PersistentSkinStorage, so what changes here is what the profile
     * shows and keeps. Outside code only sees the read-only StateFlow, and changes go through
     * copy().
     */
    val userProfile: StateFlow<UserProfile> = PersistentSkinStorage.userProfileFlow


    /**
     * Copies the current profile value with premium turned on and a fixed renewal text, then saves
     * it using the storage's app context. The new profile reaches userProfile only when the
     * storage flow emits it, not from any assignment here.
     */
    fun activatePremium() {
        PersistentSkinStorage.saveUserProfile(PersistentSkinStorage.appContext, userProfile.value.copy(
            isPremium = true,
            renewalDate = "Oct 26, 2027"
        ))
    }

    /**
     * These are fixed figures, not computed from any scan. Negative percentages mark metrics that
     * went down (breakouts, redness) and positive ones mark metrics that went up. Each entry's
     * first and last arguments repeat the same key.
     */
    val metricChanges: List<MetricChange> = listOf(
        MetricChange("breakouts", "Breakouts", "Fewer visible breakouts", -60, true, "breakouts"),
        MetricChange("redness", "Redness", "Looks calmer", -40, true, "redness"),
        MetricChange("texture", "Texture", "Smoother appearance", 35, true, "texture"),
        MetricChange("dark_spots", "Dark spots", "Slightly lighter", 25, true, "dark_spots")
    )

    /**
     * Each series holds five points on a 0 to 1 scale, for example breakouts falling from 0.85 to
     * 0.35. The label text such as "↓ - 60%" is written by hand and is not derived from the
     * points.
     */
    val trendSeries: List<TrendDataSeries> = listOf(
        TrendDataSeries("Breakouts", "↓ - 60%", listOf(0.85f, 0.72f, 0.65f, 0.50f, 0.35f)),
        TrendDataSeries("Redness", "↓ - 40%", listOf(0.78f, 0.75f, 0.68f, 0.55f, 0.45f)),
        TrendDataSeries("Texture", "↑ + 35%", listOf(0.40f, 0.48f, 0.58f, 0.65f, 0.75f)),
        TrendDataSeries("Radiance", "↑ + 25%", listOf(0.45f, 0.52f, 0.58f, 0.68f, 0.78f))
    )

    /**
     * This is the default routine, with ids 1 to 5 in the order of application. The night path
     * without a scan filters and renumbers this list by matching the category strings "Sunscreen"
     * and "Serum", so those strings must stay exactly as written.
     */
    val routineSteps: List<RoutineStep> = listOf(
        RoutineStep(
            id = 1,
            category = "Cleanser",
            title = "Gentle Low-pH Cleanser",
            dosage = "Dosage: Coin-sized amount • 60s massage",
            description = "Dispense a coin-sized amount onto damp hands. Massage gently across T-zone and cheeks for a full 60 seconds to dissolve sebum without stripping your barrier, then rinse with lukewarm water.",
            imageUrl = "https://images.unsplash.com/photo-1556228720-195a672e8a03?auto=format&fit=crop&w=400&q=80"
        ),
        RoutineStep(
            id = 2,
            category = "Toner",
            title = "Centella Barrier Toner",
            dosage = "Dosage: 4–5 drops • Pat onto damp skin",
            description = "Pour 4–5 drops into clean palms and press gently into slightly damp skin within 30 seconds of cleansing to calm redness and prep absorption.",
            imageUrl = "https://images.unsplash.com/photo-1608248597359-46132f837330?auto=format&fit=crop&w=400&q=80"
        ),
        RoutineStep(
            id = 3,
            category = "Serum",
            title = "Targeted Active Serum",
            dosage = "Dosage: 3–4 drops (Pea-sized) • Wait 60s",
            description = "Apply 3–4 drops (pea-sized total) across forehead, cheeks, and chin. Avoid the eye corners and wait 60 seconds until fully absorbed before moisturizing.",
            imageUrl = "https://images.unsplash.com/photo-1620916566398-39f1143ab7be?auto=format&fit=crop&w=400&q=80"
        ),
        RoutineStep(
            id = 4,
            category = "Moisturizer",
            title = "Ceramide Barrier Gel-Cream",
            dosage = "Dosage: Nickel-sized amount • Non-comedogenic",
            description = "Smooth a nickel-sized amount evenly over face and neck to seal in active ingredients and prevent transepidermal water loss.",
            imageUrl = "https://images.unsplash.com/photo-1535585209827-a15fcdbc4c2d?auto=format&fit=crop&w=400&q=80"
        ),
        RoutineStep(
            id = 5,
            category = "Sunscreen",
            title = "SPF 50+ PA++++ UV Fluid",
            dosage = "Dosage: 2-Finger Rule (~1/4 tsp) • Every AM",
            description = "Squeeze two full finger-lengths across index and middle fingers. Apply evenly across face, ears, and neck 15 minutes before daylight exposure to prevent post-acne dark marks.",
            imageUrl = "https://images.unsplash.com/photo-1598440947619-2c35fc9aa908?auto=format&fit=crop&w=400&q=80"
        )
    )

    /**
     * The getter reads the catalog on every access, so the list is never stored in this object.
     */
    val recommendedProducts: List<RecommendedProduct>
        get() = IndianClinicalProductCatalog.allProducts

    /**
     * Returns steps in the order they are applied, with ids starting at 1. Night steps built from
     * scan data carry isNight set to true.
     */
    fun getPersonalizedRoutineSteps(scan: ScanAnalysisRecord?, isMorning: Boolean): List<RoutineStep> {
        // With no scan, mornings get the five defaults unchanged. Nights drop the sunscreen and
        // renumber by position, so Cleanser 1, Toner 2, Serum 3 and Moisturizer 4 remain. The
        // serum is retitled for night use.
        if (scan == null) {
            if (isMorning) return routineSteps
            return routineSteps
                .filter { it.category != "Sunscreen" }
                .mapIndexed { index, step ->
                    when (step.category) {
                        "Serum" -> step.copy(
                            id = index + 1,
                            title = "Night Repair Active Serum",
                            dosage = "Dosage: Pea-sized amount • Wait 2 mins",
                            description = "Apply a pea-sized amount on clean, completely dry skin at night. Wait 2 minutes before applying your barrier moisturizer."
                        )
                        else -> step.copy(id = index + 1)
                    }
                }
        }

        // The scores are read only by the built-in steps at the end.
        val scores = scan.skinHealthScores
        // Mornings prefer the GAGS AM routine and then routineRecommendations; nights prefer the
        // GAGS PM routine and then pmRoutineRecommendations. takeIf turns an empty list into null,
        // so an empty GAGS list falls through to the next source. If both sources are empty, the
        // result is null.
        val personalizedRoutine = if (isMorning) scan.gagsAssessment?.dailyRoutineAm?.takeIf { it.isNotEmpty() }
                                     ?: scan.routineRecommendations.takeIf { it.isNotEmpty() } 
                                     else 
                                     scan.gagsAssessment?.dailyRoutinePm?.takeIf { it.isNotEmpty() } 
                                     ?: scan.pmRoutineRecommendations.takeIf { it.isNotEmpty() }

        // One step is built per instruction string, and its id is the string's 1-based position in
        // the list.
        if (!personalizedRoutine.isNullOrEmpty()) {
            return personalizedRoutine.mapIndexed { index, instruction ->
                val stepId = index + 1
                // Lowercasing makes the keyword checks ignore case.
                val lowerInstruction = instruction.lowercase()
                // The checks run top to bottom and the first match wins, so their order decides
                // ties. For example, "Wash, then apply SPF" becomes Cleanser. Matching is by
                // substring, so any word containing "uv" or "mist" also counts.
                val category = when {
                    lowerInstruction.contains("cleans") || lowerInstruction.contains("wash") -> "Cleanser"
                    lowerInstruction.contains("toner") || lowerInstruction.contains("mist") || lowerInstruction.contains("essence") -> "Toner"
                    lowerInstruction.contains("spf") || lowerInstruction.contains("sunscreen") || lowerInstruction.contains("uv") -> "Sunscreen"
                    // The adapalene and benzoyl exclusions guard only the "gel" keyword. "Apply
                    // adapalene gel" therefore becomes Active Serum or Night Treatment, while any
                    // text containing "cream" still becomes Moisturizer.
                    lowerInstruction.contains("moistur") || lowerInstruction.contains("cream") || (lowerInstruction.contains("gel") && !lowerInstruction.contains("adapalene") && !lowerInstruction.contains("benzoyl")) -> "Moisturizer"
                    else -> if (isMorning) "Active Serum" else "Night Treatment"
                }

                // The Triple is destructured into dosage, description and image. Each description
                // starts with the instruction text followed by a period, then adds the category's
                // usage advice.
                val (finalDosage, finalDesc, image) = when (category) {
                    "Cleanser" -> Triple(
                        "Dosage: Coin-sized amount • 60s lather",
                        "$instruction. Massage gently onto lukewarm damp skin for 60 full seconds—focusing on congested zones—then rinse thoroughly and pat dry with a clean towel.",
                        "https://images.unsplash.com/photo-1556228720-195a672e8a03?auto=format&fit=crop&w=400&q=80"
                    )
                    "Toner" -> Triple(
                        "Dosage: 4–5 drops • Press into damp skin",
                        "$instruction. Apply with clean palms (no rough cotton pads) within 30 seconds of washing to lock in water and calm redness.",
                        "https://images.unsplash.com/photo-1608248597359-46132f837330?auto=format&fit=crop&w=400&q=80"
                    )
                    "Sunscreen" -> Triple(
                        "Dosage: 2-Finger Rule (~1/4 tsp) • Reapply q3h",
                        "$instruction. Squeeze two full finger-lengths across index and middle fingers. Apply 15 minutes before sun exposure so UV rays don't darken healing blemishes.",
                        "https://images.unsplash.com/photo-1598440947619-2c35fc9aa908?auto=format&fit=crop&w=400&q=80"
                    )
                    "Moisturizer" -> Triple(
                        "Dosage: Nickel-sized amount • Barrier seal",
                        "$instruction. Smooth evenly across face and neck to buffer active treatments and keep your moisture barrier resilient.",
                        "https://images.unsplash.com/photo-1535585209827-a15fcdbc4c2d?auto=format&fit=crop&w=400&q=80"
                    )
                    else -> Triple(
                        if (isMorning) "Dosage: 3–4 drops • Wait 60s" else "Dosage: Pea-sized amount • Dry skin only",
                        if (isMorning) "$instruction. Pat 3–4 drops evenly over problem zones and wait 60 seconds for complete absorption before applying moisturizer."
                        else "$instruction. Ensure skin is 100% dry after cleansing (applying actives to wet skin increases irritation). Dot a pea-sized amount across forehead, cheeks, and chin, avoiding eye corners.",
                        "https://images.unsplash.com/photo-1620916566398-39f1143ab7be?auto=format&fit=crop&w=400&q=80"
                    )
                }

                // The "Step N:" prefix is removed only when N equals this step's own position, and
                // the match is case-sensitive. At index 0, "Step 1: cleanse gently" becomes
                // "Cleanse gently". "Step 2: ..." at index 0 keeps its prefix.
                val baseTitle = instruction.removePrefix("Step $stepId:")
                    .trim()
                    .replaceFirstChar { it.uppercase() }

                // isMorning and isNight are always set as opposites here.
                RoutineStep(
                    id = stepId,
                    category = category,
                    title = baseTitle,
                    dosage = finalDosage,
                    description = finalDesc,
                    imageUrl = image,
                    isMorning = isMorning,
                    isNight = !isMorning
                )
            }
        }

        // Fallback hardcoded personalized steps
        val activeName = scan.recommendedActives.firstOrNull() ?: if (scores.acne >= 30) "Salicylic Acid 2% (BHA)" else "Niacinamide 5% + Zinc 1%"

        // This path is used when the scan has no instructions for this time of day. activeName is
        // the scan's first recommended active or, failing that, is chosen by acne score: acne 45
        // gives Salicylic Acid and 20 gives Niacinamide. In the morning, the gentle cleanser needs
        // both acne below 35 and pores below 40, so acne 30 with pores 50 gives the salicylic
        // cleanser. Redness of 30 or more picks the azelaic serum.
        return if (isMorning) {
            listOf(
                RoutineStep(
                    id = 1,
                    category = "Cleanser",
                    title = if (scores.acne < 35 && scores.pores < 40) "Gentle Low-pH Ceramide Cleanser" else "Salicylic Acid 2% Pore Cleanser",
                    dosage = "Dosage: Coin-sized amount • 60s massage",
                    description = "Massage a coin-sized amount onto damp skin for 60 seconds to clear overnight oil without stripping your barrier.",
                    imageUrl = "https://images.unsplash.com/photo-1556228720-195a672e8a03?auto=format&fit=crop&w=400&q=80"
                ),
                RoutineStep(
                    id = 2,
                    category = "Active Serum",
                    title = if (scores.redness >= 30) "Azelaic Acid 10% + Cica Serum" else "Niacinamide 5% + Zinc PCA Serum",
                    dosage = "Dosage: 3–4 drops • Wait 60s",
                    description = "Pat 3–4 drops across your face to regulate daytime sebum, tighten pores, and calm inflammation.",
                    imageUrl = "https://images.unsplash.com/photo-1620916566398-39f1143ab7be?auto=format&fit=crop&w=400&q=80"
                ),
                RoutineStep(
                    id = 3,
                    category = "Moisturizer",
                    title = "Ceramide + Squalane Oil-Free Gel-Cream",
                    dosage = "Dosage: Nickel-sized amount • 0/5 Comedogenic",
                    description = "Apply a nickel-sized amount evenly to keep your skin barrier hydrated and supple.",
                    imageUrl = "https://images.unsplash.com/photo-1535585209827-a15fcdbc4c2d?auto=format&fit=crop&w=400&q=80"
                ),
                RoutineStep(
                    id = 4,
                    category = "Sunscreen",
                    title = "SPF 50+ PA++++ Matte UV Fluid",
                    dosage = "Dosage: 2-Finger Rule (~1/4 tsp) • Every AM",
                    description = "Apply two full finger-lengths 15 minutes before sun exposure to prevent post-acne hyperpigmentation.",
                    imageUrl = "https://images.unsplash.com/photo-1598440947619-2c35fc9aa908?auto=format&fit=crop&w=400&q=80"
                )
            )
        } else {
            // The night list has three steps, and only its treatment step uses activeName as the
            // title.
            listOf(
                RoutineStep(
                    id = 1,
                    category = "Cleanser",
                    title = "Gentle Low-pH Barrier Cleanser",
                    dosage = "Dosage: Coin-sized amount • Remove SPF & grime",
                    description = "Wash away daytime sunscreen, pollution, and excess sebum for 60 seconds with lukewarm water.",
                    imageUrl = "https://images.unsplash.com/photo-1556228720-195a672e8a03?auto=format&fit=crop&w=400&q=80"
                ),
                RoutineStep(
                    id = 2,
                    category = "Night Treatment",
                    title = activeName,
                    dosage = "Dosage: Pea-sized amount • Apply on dry skin",
                    description = "Wait until skin is completely dry, then dot a pea-sized amount across target zones. Wait 2 minutes before moisturizing.",
                    imageUrl = "https://images.unsplash.com/photo-1620916566398-39f1143ab7be?auto=format&fit=crop&w=400&q=80"
                ),
                RoutineStep(
                    id = 3,
                    category = "Moisturizer",
                    title = "Ceramide Night Recovery Cream",
                    dosage = "Dosage: Nickel-sized amount • Buffer & repair",
                    description = "Seal in your night treatment with a soothing ceramide layer to prevent overnight dryness or purging irritation.",
                    imageUrl = "https://images.unsplash.com/photo-1535585209827-a15fcdbc4c2d?auto=format&fit=crop&w=400&q=80"
                )
            )
        }
    }

    /**
     * Each pair holds a product and a string produced by the catalog's ranking. followUp defaults
     * to null, so callers without follow-up answers can leave it out.
     */
    fun getPersonalizedProducts(
        scan: ScanAnalysisRecord?,
        quiz: SkinIntakeQuizData?,
        followUp: ClinicalFollowUpAnswers? = null
    ): List<Pair<RecommendedProduct, String>> {
        // No filtering or reordering happens here; the list keeps the order the catalog returns.
        return IndianClinicalProductCatalog.rankProductsForPatient(scan, quiz, followUp)
    }
}
