/*
 * Scores five acne cause archetypes from detected lesions, intake quiz answers, an optional GAGS
 * assessment, CIE colorimetry and skin scores, and turns them into one report. The single entry
 * point, calculateClinicalEtiology, runs in one pass with no stored state. It counts lesions per
 * facial zone and adds fixed points to each archetype's raw score, then turns those raw scores
 * into whole-number percentages that sum to 100 and picks the dominant archetype. A separate
 * five-factor cause split is built the same way. The dominant archetype and the quiz flags then
 * select the STOP advice, five catalog products and an optional dermatologist referral. The
 * constant tables below feed every report.
 */
package com.example.facedoctor.data.clinical

import com.example.facedoctor.data.model.AffordableGenericItem
import com.example.facedoctor.data.model.ArchetypeAttribution
import com.example.facedoctor.data.model.ClinicalEtiologyReport
import com.example.facedoctor.data.model.ClinicalGagsAssessment
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.ItaColorimetryAssessment
import com.example.facedoctor.data.model.SkinHealthScores
import com.example.facedoctor.data.model.SkinIntakeQuizData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Holds only read-only tables and one function that keeps all of its working values in locals, so
 * calls never affect each other.
 */
object ClinicalEtiologyEngine {

    /**
     * These IDs are the shared keys across the code: the metadata map, each catalog item's
     * targetArchetype, the report's primaryArchetype and the keys of its probability map all use
     * these exact strings.
     */
    const val ARCHETYPE_HORMONAL = "hormonal_androgen_surge"
    const val ARCHETYPE_METABOLIC = "metabolic_diet_igf1"
    const val ARCHETYPE_BARRIER = "iatrogenic_barrier_breakdown"
    const val ARCHETYPE_MALASSEZIA = "malassezia_fungal_folliculitis"
    const val ARCHETYPE_MECHANICAL = "mechanical_microbial"

    /**
     * Static text copied unchanged into each ArchetypeAttribution; stoppingGuidance becomes that
     * archetype's whatToStopProtocol, apart from the report-level STOP list that is built from
     * quiz answers.
     */
    data class ArchetypeMetadata(
        val displayName: String,
        val clinicalMechanism: String,
        val primaryTriggers: List<String>,
        val stoppingGuidance: List<String>
    )

    /**
     * Lookups into this map use !! for every ID in ARCHETYPE_IDS and for the chosen primary ID, so
     * each ID added to ARCHETYPE_IDS needs an entry here.
     */
    val ARCHETYPE_METADATA_MAP = mapOf(
        ARCHETYPE_HORMONAL to ArchetypeMetadata(
            displayName = "Hormonal & Androgen Surge",
            clinicalMechanism = "Hormonal fluctuations stimulate 5-alpha reductase in the sebaceous glands of the mandibular U-zone, causing thick, viscous sebum production and deep, painful dermal inflammatory nodules along the jawline and chin.",
            primaryTriggers = listOf(
                "Cyclical progesterone and estrogen shifts / pre-period luteal surges",
                "High 5-alpha reductase activity converting testosterone to DHT in lower facial sebocytes",
                "Deep follicular microcomedones in mandibular and mental regions"
            ),
            stoppingGuidance = listOf(
                "STOP manually squeezing, popping, or picking deep jawline nodules to prevent dermal wall rupture and permanent ice-pick scarring.",
                "STOP applying heavy occlusive oils or thick balms around the chin and jawline."
            )
        ),
        ARCHETYPE_METABOLIC to ArchetypeMetadata(
            displayName = "Metabolic / IGF-1 / Diet",
            clinicalMechanism = "High glycemic load and whey protein stimulate pancreatic insulin and hepatic IGF-1 secretion, down-regulating FOXO1 and activating mTORC1 signaling. This drives accelerated sebocyte proliferation, excess lipogenesis, and hyperkeratinization.",
            primaryTriggers = listOf(
                "Whey protein concentrate or isolate consumption activating mTORC1 pathways",
                "High-glycemic refined carbohydrates causing rapid insulin spikes and free IGF-1 surges",
                "High dairy consumption stimulating insulinotropic and IGF-1 responses",
                "High-dose B12 or biotin supplementation triggering follicular inflammatory cascades"
            ),
            stoppingGuidance = listOf(
                "STOP whey protein isolates and dairy shakes immediately; switch to clean plant protein (pea, brown rice).",
                "STOP refined high-glycemic sugars, sodas, and sweet snacks that spike insulin.",
                "STOP heavy cow's milk consumption; substitute with unsweetened oat or almond milk."
            )
        ),
        ARCHETYPE_BARRIER to ArchetypeMetadata(
            displayName = "Iatrogenic Barrier Breakdown",
            clinicalMechanism = "Excessive chemical or physical exfoliation depletes stratum corneum lipid bilayers (ceramides, cholesterol, free fatty acids), elevating transepidermal water loss (TEWL), exposing epidermal nerve endings, and inducing reactive erythema and micro-papules.",
            primaryTriggers = listOf(
                "Overuse of multiple active exfoliating acids (AHA, BHA, glycolic, salicylic)",
                "Concurrent use of strong retinoids without adequate barrier recovery",
                "Stinging or burning sensation upon applying plain moisturizers or water",
                "Stripping foaming sulfate cleansers disrupting the acidic skin mantle (pH 4.5–5.5)"
            ),
            stoppingGuidance = listOf(
                "STOP all active acids (AHA/BHA, glycolic, salicylic), Retinoids, and exfoliating scrubs immediately.",
                "STOP foaming sulfate washes; use only lukewarm water or a gentle non-foaming cleansing lotion.",
                "STOP applying fragrance-laden products until skin barrier stings 0 seconds upon moisturizer application."
            )
        ),
        ARCHETYPE_MALASSEZIA to ArchetypeMetadata(
            displayName = "Malassezia / Fungal Folliculitis",
            clinicalMechanism = "Malassezia yeast species (M. furfur, M. globosa) hydrolyze skin triglycerides into irritating free fatty acids, triggering an inflammatory reaction presenting as uniform, itchy, monomorphic papulopustules predominantly along the forehead and hairline.",
            primaryTriggers = listOf(
                "Hot, humid, or tropical climate facilitating fungal proliferation",
                "Forehead-clustered monomorphic papulopustules with absence of comedones",
                "Cutaneous sweating and occlusion under workout gear, headbands, or hats",
                "Heavy lipid and ester skincare formulations providing carbon source for fungal growth"
            ),
            stoppingGuidance = listOf(
                "STOP applying facial oils (coconut, olive, argan), fatty acid esters, and heavy lipid balms that feed Malassezia yeast.",
                "STOP wearing sweaty workout headbands or hats for prolonged periods after exercising."
            )
        ),
        ARCHETYPE_MECHANICAL to ArchetypeMetadata(
            displayName = "Mechanical & Microbial Inoculation",
            clinicalMechanism = "Repetitive mechanical friction, pressure, and thermal occlusion (acne mechanica) push surface bacteria (Cutibacterium acnes) and oxidized sebum into hair follicles, producing marked unilateral cheek asymmetry and localized inflammatory papules.",
            primaryTriggers = listOf(
                "Unilateral smartphone glass contact transferring bacteria and heat during calls",
                "Side-sleeping friction and sebum transfer on unwashed pillowcases",
                "Frequent subconscious resting of palms or chin on hands while seated",
                "Friction from helmet straps, face masks, or high-collared jackets"
            ),
            stoppingGuidance = listOf(
                "STOP holding your smartphone directly against your cheek during calls; use speakerphone or earbuds.",
                "STOP sleeping on unwashed pillowcases; switch to a clean pillowcase every 3-4 days.",
                "STOP resting your chin or cheek in your hands while working or studying."
            )
        )
    )

    /**
     * This order matters: the percentage map and attribution list follow it, and the stable
     * descending sorts and the maximum search in the engine fall back to it to break ties, so
     * earlier IDs win equal scores.
     */
    val ARCHETYPE_IDS = listOf(
        ARCHETYPE_HORMONAL,
        ARCHETYPE_METABOLIC,
        ARCHETYPE_BARRIER,
        ARCHETYPE_MALASSEZIA,
        ARCHETYPE_MECHANICAL
    )

    /**
     * Order matters twice: the engine names the first entry matching an archetype as that
     * archetype's recommended generic, and it builds the five-item pharmacy list from catalog
     * order. Each of the five archetypes has at least one entry here; estimatedPriceInr holds
     * whole rupees.
     */
    val AFFORDABLE_PHARMACY_CATALOG = listOf(
        AffordableGenericItem(
            genericName = "Benzoyl Peroxide 2.5% Gel",
            brandExample = "Benzac AC 2.5% / Persol 2.5%",
            concentration = "2.5% w/w",
            estimatedPriceInr = 145,
            purpose = "Antibacterial against Cutibacterium acnes; reduces inflammatory lesions without bacterial resistance.",
            targetArchetype = ARCHETYPE_HORMONAL,
            instructions = "Apply a thin layer to affected spots once daily at night. Begin every other night to prevent dryness."
        ),
        AffordableGenericItem(
            genericName = "Zinc Supplement 50mg",
            brandExample = "Generic Zinc / Zinconia 50mg",
            concentration = "50mg Elemental Zinc",
            estimatedPriceInr = 55,
            purpose = "Oral trace mineral cofactor dampening neutrophil chemotaxis and reducing inflammatory blemish flares.",
            targetArchetype = ARCHETYPE_METABOLIC,
            instructions = "Take 1 tablet daily after food as directed by a healthcare professional."
        ),
        AffordableGenericItem(
            genericName = "Vitamin C Chewable 500mg",
            brandExample = "Limcee 500mg",
            concentration = "500mg Ascorbic Acid",
            estimatedPriceInr = 30,
            purpose = "Antioxidant supporting collagen synthesis and capillary wall integrity during barrier healing.",
            targetArchetype = ARCHETYPE_BARRIER,
            instructions = "Chew 1 tablet daily after breakfast."
        ),
        AffordableGenericItem(
            genericName = "Vitamin B-Complex with Vitamin C",
            brandExample = "Becozym C Forte",
            concentration = "B-Complex + Biotin + Vitamin C",
            estimatedPriceInr = 45,
            purpose = "Nutritional cellular support maintaining normal epidermal keratinocyte turnover.",
            targetArchetype = ARCHETYPE_METABOLIC,
            instructions = "Take 1 tablet daily with water after meals."
        ),
        AffordableGenericItem(
            genericName = "Salicylic Acid 2% + Niacinamide 6% Gel",
            brandExample = "Sebogel",
            concentration = "2% SA + 6% Niacinamide",
            estimatedPriceInr = 195,
            purpose = "Lipophilic BHA unclogs sebum inside pores, while Niacinamide calms redness and controls oil.",
            targetArchetype = ARCHETYPE_METABOLIC,
            instructions = "Apply pea-sized amount over oily T-zone and breakout areas after gentle cleansing."
        ),
        AffordableGenericItem(
            genericName = "Ketoconazole 2% Wash",
            brandExample = "Scalpe+ / Nizral generic wash",
            concentration = "2.0% w/v",
            estimatedPriceInr = 135,
            purpose = "Broad-spectrum antifungal clearing Malassezia yeast overgrowth causing forehead bumps.",
            targetArchetype = ARCHETYPE_MALASSEZIA,
            instructions = "Lather on forehead and hairline, leave for 3 to 5 minutes, then rinse thoroughly 3 times a week."
        ),
        AffordableGenericItem(
            genericName = "Clotrimazole 1% Cream",
            brandExample = "Candid 1% / Generic Clotrimazole Cream",
            concentration = "1.0% w/w",
            estimatedPriceInr = 65,
            purpose = "Topical antifungal cream for soothing superficial fungal papules.",
            targetArchetype = ARCHETYPE_MALASSEZIA,
            instructions = "Apply a light layer twice daily to forehead and temples after washing."
        ),
        AffordableGenericItem(
            genericName = "Ceramide + Squalane Restorative Barrier Cream",
            brandExample = "Generic Ceramide Cream / Emolene",
            concentration = "Ceramide Complex + Squalane",
            estimatedPriceInr = 165,
            purpose = "Rebuilds depleted stratum corneum lipid bilayers and stops skin stinging.",
            targetArchetype = ARCHETYPE_BARRIER,
            instructions = "Apply generously to damp skin morning and night. Reapply anytime skin feels tight or dry."
        ),
        AffordableGenericItem(
            genericName = "70% Isopropyl Alcohol Device Prep Wipes",
            brandExample = "Sterile Alcohol Swabs (Box of 100)",
            concentration = "70% v/v Isopropanol",
            estimatedPriceInr = 45,
            purpose = "Disinfects smartphone glass and headphones to prevent unilateral bacterial inoculation.",
            targetArchetype = ARCHETYPE_MECHANICAL,
            instructions = "Wipe down your smartphone screen and protective case once every morning before first use."
        ),
        AffordableGenericItem(
            genericName = "Calamine + Zinc Oxide Soothing Lotion",
            brandExample = "Generic Calamine IP",
            concentration = "Calamine 8% + Zinc Oxide",
            estimatedPriceInr = 85,
            purpose = "Calms raw burning sensation, soothes acute erythema, and provides physical protective barrier.",
            targetArchetype = ARCHETYPE_BARRIER,
            instructions = "Dab gently onto irritated or stinging areas as needed to relieve burning sensation."
        ),
        AffordableGenericItem(
            genericName = "Adapalene 0.1% Gel",
            brandExample = "Adaferin / Deriva-MS generic",
            concentration = "0.1% w/w",
            estimatedPriceInr = 185,
            purpose = "Third-generation topical retinoid normalizing cellular turnover and unclogging microcomedones.",
            targetArchetype = ARCHETYPE_HORMONAL,
            instructions = "Use a pea-sized amount for the entire face at bedtime over moisturizer (sandwich technique)."
        )
    )

    /**
     * Every score is a sum of fixed point bonuses, each triggered by a threshold or an exact
     * string match. The order of steps matters: lesion counts feed the archetype scores, and those
     * scores are normalised. The dominant archetype that normalisation picks then drives the STOP
     * advice, product order and attribution text. Each call reads the system clock once for
     * calculatedAt.
     */
    fun calculateClinicalEtiology(
        lesions: List<DetectedSkinLesion> = emptyList(),
        quizData: SkinIntakeQuizData = SkinIntakeQuizData(),
        zoneReadings: Map<String, Any>? = null,
        scores: SkinHealthScores? = null,
        gagsAssessment: ClinicalGagsAssessment? = null,
        itaColorimetry: ItaColorimetryAssessment? = null,
        @Suppress("UNUSED_PARAMETER") isMultiAngleScan: Boolean = false
    ): ClinicalEtiologyReport {
        // Every lesion counts here, including those in zones that none of the zone counters match,
        // such as the nose, so they lower the chin and forehead ratios computed later.
        val detectionCount = lesions.size
        // Without a GAGS assessment the score is 0 and the severity and path are blank, so no
        // GAGS-based points or referral can fire.
        val globalScore = gagsAssessment?.globalScore ?: 0
        val gagsSeverity = gagsAssessment?.severityLevel?.lowercase() ?: ""
        val primaryTreatmentPath = gagsAssessment?.primaryTreatmentPath ?: ""

        // Facial regions from lesions
        var severeNodularCount = 0
        // The cheek counters feed both the asymmetry index and the mechanical scoring; chin counts
        // feed hormonal and malassezia rules.
        var leftCheekCount = 0
        var rightCheekCount = 0
        var foreheadCount = 0
        var chinCount = 0
        var severeNodularChin = 0

        // One pass classifies each lesion by severity and then by zone; zone matching is by
        // lowercase substring, so labels such as "Left Cheek" or "left_cheek" both count.
        for (lesion in lesions) {
            val zone = lesion.facialRegion.lowercase()
            val type = lesion.lesionType.lowercase()
            // A lesion counts as severe by grade 4 or above, or by type alone, so a "cystic
            // papule" of grade 1 is severe because its type contains "cyst".
            val isSevere = lesion.severityGrade >= 4 || type.contains("nodule") || type.contains("cyst")
            if (isSevere) severeNodularCount++

            when {
                // Branches are tried in order and only the first match counts, so a zone naming
                // both forehead and cheek counts once, as forehead.
                zone.contains("forehead") -> foreheadCount++
                zone.contains("left") && zone.contains("cheek") -> leftCheekCount++
                zone.contains("right") && zone.contains("cheek") -> rightCheekCount++
                zone.contains("chin") || zone.contains("mandibular") -> {
                    // A zone that mentions both chin and nose adds to neither chin counter, though
                    // the lesion still counts toward detectionCount and severeNodularCount.
                    if (!zone.contains("nose")) {
                        chinCount++
                        if (isSevere) severeNodularChin++
                    }
                }
            }
        }

        // ITA Colorimetry readings
        val cieA = itaColorimetry?.cieA ?: 0f
        // Missing colorimetry or scores read as 0, which stays below both erythema thresholds, so
        // absent data never adds barrier points or triggers the barrier referral.
        val redness = scores?.redness?.toFloat() ?: 0f
        val leftRightCheekTotal = leftCheekCount + rightCheekCount
        // Ranges from 0 for equal cheeks to 1 when only one cheek has lesions. Example: 4 right
        // and 1 left give 3 / 5 = 0.6; 3 right and 1 left give 2 / 4 = 0.5.
        val asymmetryIndex = if (leftRightCheekTotal > 0) abs(rightCheekCount - leftCheekCount).toDouble() / leftRightCheekTotal.toDouble() else 0.0

        // Raw scores per archetype
        var hormonalScore = 0.0
        var metabolicScore = 0.0
        var barrierScore = 0.0
        var malasseziaScore = 0.0
        var mechanicalScore = 0.0

        // Raw reasons per archetype
        val hormonalReasons = mutableListOf<String>()
        val metabolicReasons = mutableListOf<String>()
        val barrierReasons = mutableListOf<String>()
        val malasseziaReasons = mutableListOf<String>()
        val mechanicalReasons = mutableListOf<String>()

        // -------------------------------------------------------------
        // 2. HORMONAL CYCLES condition
        // -------------------------------------------------------------
        val menstrualStatus = quizData.menstrualCycleStatus.trim()
        // Quiz answers match exact, case-sensitive strings after trimming, so any other spelling
        // adds nothing.
        when (menstrualStatus) {
            "Pre-Period Flare" -> {
                hormonalScore += 35.0
                hormonalReasons.add("Pre-period cyclical flare pattern reported")
            }
            "Irregular" -> {
                hormonalScore += 25.0
                hormonalReasons.add("Irregular menstrual cycles indicating endocrine fluctuation")
            }
        }

        val parentalAcneHist = quizData.parentAcneHistory.trim()
        // The same parental answer is read again for the genetics factor and for the mechanical
        // "None" rule below.
        when (parentalAcneHist) {
            "Both" -> {
                hormonalScore += 20.0
                hormonalReasons.add("Bilateral parental severe acne history (high genetic androgen sensitivity)")
            }
            "Mother", "Father" -> {
                hormonalScore += 12.0
                hormonalReasons.add("Familial acne history ($parentalAcneHist)")
            }
        }

        // The guard avoids dividing by zero when no lesions were detected. Example: 3 chin lesions
        // of 8 give a ratio of 0.375, which adds 25 points and reports 37%; 2 of 8 gives 0.25, so
        // the fallback branch adds 15 instead.
        if (detectionCount > 0) {
            val chinRatio = chinCount.toDouble() / detectionCount.toDouble()
            when {
                chinRatio >= 0.35 -> {
                    hormonalScore += 25.0
                    hormonalReasons.add("Mandibular / chin lesion concentration (${chinCount} of ${detectionCount} spots, ${(chinRatio * 100).toInt()}%)")
                }
                chinCount >= 2 -> {
                    hormonalScore += 15.0
                    hormonalReasons.add("Localized mandibular spots (${chinCount} chin lesions)")
                }
            }
        }

        // This stacks with the chin ratio bonus, so a chin-heavy face with one severe chin nodule
        // gains both.
        if (severeNodularChin >= 1) {
            hormonalScore += 20.0
            hormonalReasons.add("Deep inflammatory nodule detected on mandibular zone (${severeNodularChin} nodule(s))")
        }

        // The GAGS treatment path is matched by substring, so any path text containing "chin" adds
        // these points.
        if (primaryTreatmentPath.lowercase().contains("chin")) {
            hormonalScore += 15.0
            hormonalReasons.add("Primary GAGS clinical severity zone is Chin")
        }

        // -------------------------------------------------------------
        // 4. METABOLIC / DIET / IGF-1 condition
        // -------------------------------------------------------------
        if (quizData.usesWheyProtein) {
            // Whey alone is the largest single metabolic bonus; the flag also adds a STOP item
            // later.
            metabolicScore += 40.0
            metabolicReasons.add("Active whey protein consumption (potent mTORC1 and IGF-1 stimulator)")
        }

        val refinedCarbs = quizData.highSugarRefinedCarbs.trim()
        // "Daily" is matched again in the STOP advice, so both places need the same wording.
        when (refinedCarbs) {
            "Daily" -> {
                metabolicScore += 25.0
                metabolicReasons.add("Daily high-glycemic carbohydrates triggering hyperinsulinemia")
            }
            "Weekly" -> {
                metabolicScore += 10.0
                metabolicReasons.add("Frequent refined carbohydrate consumption")
            }
        }

        val dairyFreq = quizData.dairyFrequency.trim()
        // "Heavy 3+" and "1-2 cups" are matched again in the STOP advice section.
        when (dairyFreq) {
            "Heavy 3+" -> {
                metabolicScore += 25.0
                metabolicReasons.add("Heavy daily dairy intake (3+ servings) delivering bovine IGF-1 precursors")
            }
            "1-2 cups" -> {
                metabolicScore += 12.0
                metabolicReasons.add("Regular dairy intake (1-2 cups daily)")
            }
        }

        if (quizData.usesB12OrBiotin) {
            metabolicScore += 15.0
            metabolicReasons.add("Vitamin B12 or Biotin supplementation associated with follicular micro-pustules")
        }

        // A burden of 6 or more lesions adds 25 points with a reason. A burden of 3 to 5 adds 10
        // points with no reason, so the archetype can gain score without listing why.
        if (detectionCount >= 6) {
            metabolicScore += 25.0
            metabolicReasons.add("High overall inflammatory lesion burden ($detectionCount detected lesions)")
        } else if (detectionCount >= 3) {
            metabolicScore += 10.0
        }

        // -------------------------------------------------------------
        // 5. BARRIER condition
        // -------------------------------------------------------------
        var geneticsScore = when (parentalAcneHist) {
            "Mother", "Father" -> 28.0
            "Both" -> 45.0
            else -> 8.0
        }
        // The same flag adds 5 mechanical points when false and is one of the three conditions of
        // the barrier referral.
        val stingsWithMoist = quizData.stingsWithMoisturizer
        if (stingsWithMoist) {
            barrierScore += 45.0
            barrierReasons.add("Moisturizer causes burning/stinging sensation (stratum corneum lipid depletion)")
        }

        val activeAcids = quizData.activeAcidCount
        // A single acid adds 10 points with no reason text; two or more add a reason that quotes
        // the count.
        when {
            activeAcids >= 3 -> {
                barrierScore += 35.0
                barrierReasons.add("High active acid overload ($activeAcids active exfoliating acids in routine)")
            }
            activeAcids == 2 -> {
                barrierScore += 20.0
                barrierReasons.add("Multiple active exfoliating acids ($activeAcids active acids in routine)")
            }
            activeAcids == 1 -> {
                barrierScore += 10.0
            }
        }

        // The same either-or erythema test reappears in the referral rules, so changing one
        // threshold without the other makes them disagree.
        if (cieA >= 14.5f || redness >= 60f) {
            barrierScore += 25.0
            barrierReasons.add("Marked malar cheek erythema (CIE a*=${String.format(Locale.US, "%.1f", cieA)}, redness score=${redness.toInt()})")
        }

        // This rises with any lesions that include no severe one, so a mild face can gain barrier
        // points from lesion data alone.
        if (detectionCount > 0 && severeNodularCount == 0) {
            barrierScore += 15.0
            barrierReasons.add("Diffuse superficial micro-papules without deep nodulocystic lesions")
        }

        // -------------------------------------------------------------
        // 6. MALASSEZIA condition
        // -------------------------------------------------------------
        val climateStr = quizData.climate.trim().lowercase()
        // Substring matching means any climate text containing "hot", "humid" or "tropical", such
        // as "Hot and dry", counts; the reason quotes the original untrimmed text.
        if (climateStr.contains("humid") || climateStr.contains("tropical") || climateStr.contains("hot")) {
            malasseziaScore += 30.0
            malasseziaReasons.add("Warm and humid climate (${quizData.climate}) favoring Malassezia yeast growth")
        }

        // Example: 2 forehead lesions of 5 give exactly 0.4 and 35 points; 2 of 6 give 0.33, so
        // the count branch adds 15 instead.
        if (detectionCount > 0) {
            val foreheadRatio = foreheadCount.toDouble() / detectionCount.toDouble()
            when {
                foreheadRatio >= 0.4 -> {
                    malasseziaScore += 35.0
                    malasseziaReasons.add("Pronounced forehead clustering (${foreheadCount} of ${detectionCount} spots, ${(foreheadRatio * 100).toInt()}%)")
                }
                foreheadCount >= 2 -> {
                    malasseziaScore += 15.0
                    malasseziaReasons.add("Multiple forehead spots (${foreheadCount} lesions)")
                }
            }
        }

        // Requires at least two lesions and no severe one; a single lesion never counts as
        // monomorphic.
        if (detectionCount >= 2 && severeNodularCount == 0) {
            malasseziaScore += 25.0
            malasseziaReasons.add("Monomorphic papulopustular presentation (uniform superficial lesions, 0 deep nodules)")
        }

        // Any face with lesions and at most one chin lesion gains these points, so this often
        // fires alongside the forehead rules.
        if (chinCount <= 1 && detectionCount > 0) {
            malasseziaScore += 15.0
            malasseziaReasons.add("Mandibular zone sparing (chin lesion count <= 1)")
        }

        val primaryConcernStr = quizData.primaryConcern.trim().lowercase()
        // Keywords are matched as lowercase substrings of the free-text concern, and any one of
        // them adds the full 20 points.
        if (primaryConcernStr.contains("itch") || primaryConcernStr.contains("fungal") || primaryConcernStr.contains("tiny bumps") || primaryConcernStr.contains("forehead bumps")) {
            malasseziaScore += 20.0
            malasseziaReasons.add("Patient reported itching or uniform forehead bumps")
        }

        // -------------------------------------------------------------
        // 7. MECHANICAL / MICROBIAL condition
        // -------------------------------------------------------------
        if (parentalAcneHist == "None") {
            // Only the exact answer "None" adds this; a blank answer gets nothing here, while the
            // genetics factor gives the 8-point baseline to any answer other than Mother, Father
            // or Both.
            mechanicalScore += 10.0
            mechanicalReasons.add("Zero parental acne history suggests extrinsic environmental trigger")
        }

        // Adds 5 points without a reason whenever moisturizer does not sting, so most non-barrier
        // cases carry a small mechanical score.
        if (!stingsWithMoist) {
            mechanicalScore += 5.0
        }

        // Needs at least two cheek lesions. Example: 4 right and 1 left give an index of 0.6,
        // which adds 45 points and names the right cheek as dominant; 3 and 1 give 0.5, which adds
        // 25.
        if (leftRightCheekTotal >= 2) {
            if (asymmetryIndex >= 0.6) {
                mechanicalScore += 45.0
                val directionStr = if (rightCheekCount > leftCheekCount) "Right" else "Left"
                mechanicalReasons.add("Significant cheek asymmetry index (${(asymmetryIndex * 100).toInt()}% asymmetry, $directionStr cheek dominant: $rightCheekCount vs $leftCheekCount) indicative of unilateral phone contact or pillow friction")
            } else if (asymmetryIndex >= 0.4) {
                mechanicalScore += 25.0
                mechanicalReasons.add("Moderate cheek asymmetry ($rightCheekCount right vs $leftCheekCount left)")
            }
        } else if (leftRightCheekTotal == 1) {
            // A lone cheek lesion has an index of 1.0 but gets this flat 20 instead of the
            // 45-point branch; the index still passes the 0.5 STOP-advice test later.
            mechanicalScore += 20.0
            mechanicalReasons.add("Unilateral single cheek lesion indicative of localized contact")
        }

        // Uses the same GAGS path text as the chin rule; a path naming both areas feeds both
        // archetypes.
        if (primaryTreatmentPath.lowercase().contains("cheek")) {
            mechanicalScore += 15.0
            mechanicalReasons.add("Primary lesion burden isolated to malar cheek area")
        }

        // -------------------------------------------------------------
        // 8. Compute Raw Archetype Likelihoods
        // -------------------------------------------------------------
        val rawScoresMap = mutableMapOf(
            ARCHETYPE_HORMONAL to max(5.0, hormonalScore),
            ARCHETYPE_METABOLIC to max(5.0, metabolicScore),
            ARCHETYPE_BARRIER to max(5.0, barrierScore),
            ARCHETYPE_MALASSEZIA to max(5.0, malasseziaScore),
            ARCHETYPE_MECHANICAL to max(5.0, mechanicalScore)
        )
        // Every raw score is floored at 5, so the total is at least 25 and the division below
        // never divides by zero. With every raw score at that floor, each gets 20%.
        val totalRaw = rawScoresMap.values.sum()

        // Each share is rounded on its own, and roundToInt rounds halves up, so the five values
        // can sum to slightly more or less than 100.
        val percentageMap = mutableMapOf<String, Int>()
        for (id in ARCHETYPE_IDS) {
            val rawVal = rawScoresMap[id] ?: 5.0
            percentageMap[id] = (rawVal / totalRaw * 100.0).roundToInt()
        }

        // Normalize to exactly 100%
        val currentSum = percentageMap.values.sum()
        // Example: raw scores 10, 10, 10, 5, 5 total 40 and round to 25, 25, 25, 13, 13, which sum
        // to 101, giving a diff of -1.
        val diff = 100 - currentSum
        val sortedKeys = ARCHETYPE_IDS.sortedByDescending { rawScoresMap[it] ?: 0.0 }
        // The sort is stable, so with tied raw scores the earliest ID in ARCHETYPE_IDS becomes
        // primaryId, the one entry protected from being reduced below.
        val primaryId = sortedKeys[0]

        if (diff > 0) {
            // Points go first to the IDs whose exact share lost the most in rounding, one point
            // each, cycling if the shortfall exceeds the list length. Example: raw 10, 10, 10, 10,
            // 5 total 45 and round to 22 four times plus 11, which is 99, so the hormonal entry
            // gains one point and reaches 23.
            val residueSortedKeys = ARCHETYPE_IDS.sortedByDescending {
                (rawScoresMap[it] ?: 5.0) / totalRaw * 100.0 - (percentageMap[it] ?: 0)
            }
            for (i in 0 until diff) {
                val targetId = residueSortedKeys[i % residueSortedKeys.size]
                percentageMap[targetId] = (percentageMap[targetId] ?: 0) + 1
            }
        } else if (diff < 0) {
            // Excess points come off the most over-rounded IDs other than primaryId. In the 101
            // example, malassezia and mechanical each rounded up by 0.5, and the stable sort takes
            // malassezia first, giving 25, 25, 25, 12, 13.
            val residueSortedKeys = ARCHETYPE_IDS.filter { it != primaryId }.sortedByDescending {
                (percentageMap[it] ?: 0) - (rawScoresMap[it] ?: 5.0) / totalRaw * 100.0
            }
            for (i in 0 until abs(diff)) {
                val targetId = residueSortedKeys[i % residueSortedKeys.size]
                percentageMap[targetId] = (percentageMap[targetId] ?: 0) - 1
            }
        }

        // Dominant archetype: highest percentage, ties broken by raw score
        val finalPrimaryId = ARCHETYPE_IDS.maxWithOrNull(
            compareBy<String> { percentageMap[it] ?: 0 }.thenBy { rawScoresMap[it] ?: 0.0 }
        ) ?: ARCHETYPE_IDS[0]
        // finalPrimaryId is always one of ARCHETYPE_IDS, each of which has metadata, so the !!
        // lookup finds a value. When the percentage and raw score both tie, maxWithOrNull keeps
        // the first maximum, so the earlier ID wins.
        val primaryName = ARCHETYPE_METADATA_MAP[finalPrimaryId]!!.displayName
        val primaryPercent = percentageMap[finalPrimaryId] ?: 0

        // -------------------------------------------------------------
        // 9. Compute Factor Distribution
        // -------------------------------------------------------------
        val adjHormonalScore = maxOf(10.0, hormonalScore)
        // The cause split uses the unfloored archetype scores with a floor of 10 per factor.
        // Microbial merges malassezia and mechanical at 0.55 each, and genetics uses the parental
        // value of 8, 28 or 45.
        val adjDietScore = maxOf(10.0, metabolicScore)
        val adjBarrierScore = maxOf(10.0, barrierScore)
        val adjMicrobialScore = maxOf(10.0, (0.55*malasseziaScore) + (0.55*mechanicalScore))

        // linkedMapOf keeps this insertion order, and the percentage map built below is filled in
        // the same order.
        val rawDomainMap = linkedMapOf(
            "Genetics" to geneticsScore,
            "Hormones" to adjHormonalScore,
            "Diet/IGF-1" to adjDietScore,
            "Barrier" to adjBarrierScore,
            "Microbial" to adjMicrobialScore
        )
        val totalDomain = rawDomainMap.values.sum()

        val finalDomainMap = mutableMapOf<String, Int>()
        for ((factor, raw) in rawDomainMap) {
            // Example: with no quiz or lesion signals, the raw values are 8, 10, 10, 10 and 10,
            // totalling 48. They round to 17 and four times 21, which sum to 101.
            val perc = (raw / totalDomain * 100.0).roundToInt()
            finalDomainMap[factor] = perc
        }

        val domainSum = finalDomainMap.values.sum()
        val domainDiff = 100 - domainSum
        val sortedDomainKeys = rawDomainMap.keys.toList()
        // maxByOrNull keeps the first maximum, so in the 48-total example Hormones is dominant and
        // protected from reduction.
        val dominantDomainKey = sortedDomainKeys.maxByOrNull { rawDomainMap[it] ?: 0.0 } ?: sortedDomainKeys[0]

        // This works like the archetype adjustment: each missing point goes to the factor that
        // lost the most in rounding.
        if (domainDiff > 0) {
            val residueSorted = sortedDomainKeys.sortedByDescending {
                (rawDomainMap[it] ?: 0.0) / totalDomain * 100.0 - (finalDomainMap[it] ?: 0)
            }
            for (i in 0 until domainDiff) {
                val targetKey = residueSorted[i % residueSorted.size]
                finalDomainMap[targetKey] = (finalDomainMap[targetKey] ?: 0) + 1
            }
        } else if (domainDiff < 0) {
            // In the 48-total example, Genetics rounded up most (17 against 16.67), so it drops to
            // 16 and the split becomes 16, 21, 21, 21, 21.
            val residueSorted = sortedDomainKeys.filter { it != dominantDomainKey }.sortedByDescending {
                (finalDomainMap[it] ?: 0) - (rawDomainMap[it] ?: 0.0) / totalDomain * 100.0
            }
            for (i in 0 until abs(domainDiff)) {
                val targetKey = residueSorted[i % residueSorted.size]
                finalDomainMap[targetKey] = (finalDomainMap[targetKey] ?: 0) - 1
            }
        }

        // -------------------------------------------------------------
        // 10. Custom STOP Advice
        // -------------------------------------------------------------
        val stopAdvice = mutableListOf<String>()
        // The STOP list rereads the raw quiz answers rather than the scores, so an item can appear
        // even when its archetype is not dominant.
        val activeAcidCount = quizData.activeAcidCount
        val stings = quizData.stingsWithMoisturizer
        val usesProtein = quizData.usesWheyProtein
        val diet = quizData.highSugarRefinedCarbs.trim()
        val dairy = quizData.dairyFrequency.trim()
        val b12 = quizData.usesB12OrBiotin

        // Barrier advice fires on stinging, on two or more acids, or on a barrier primary, so it
        // can be added while another archetype leads.
        if (stings || activeAcidCount >= 2 || finalPrimaryId == ARCHETYPE_BARRIER) {
            stopAdvice.add("STOP all active acids (AHA/BHA, glycolic, salicylic), Retinoids, and exfoliating scrubs immediately.")
            stopAdvice.add("STOP foaming sulfate cleansers; wash only with lukewarm water or a gentle non-foaming cleansing lotion.")
        }
        if (usesProtein) {
            stopAdvice.add("STOP whey protein isolates and dairy shakes immediately; switch to clean plant protein (pea, brown rice).")
        }
        if (diet == "Daily") {
            stopAdvice.add("STOP refined high-glycemic sugars, sodas, and sweet snacks that spike insulin.")
        }
        // Moderate dairy adds this item only when the metabolic archetype is dominant; heavy dairy
        // adds it regardless.
        if (dairy == "Heavy 3+" || (dairy == "1-2 cups" && finalPrimaryId == ARCHETYPE_METABOLIC)) {
            stopAdvice.add("STOP heavy cow's milk and dairy lattes; substitute with unsweetened oat or almond milk.")
        }
        if (b12) {
            stopAdvice.add("STOP high-dose Biotin (>5000 mcg) or mega-dose B12 supplements unless clinically prescribed.")
        }
        // Any asymmetry of 0.5 or more fires this, including a single cheek lesion, whose index is
        // 1.0.
        if (asymmetryIndex >= 0.5 || finalPrimaryId == ARCHETYPE_MECHANICAL) {
            stopAdvice.add("STOP holding your smartphone directly against your cheek during calls; use speakerphone or earbuds.")
            stopAdvice.add("STOP sleeping on unwashed pillowcases; switch to a clean pillowcase every 3-4 days.")
        }
        if (finalPrimaryId == ARCHETYPE_MALASSEZIA) {
            stopAdvice.add("STOP applying facial oils (coconut, olive, argan), fatty acid esters, and heavy lipid balms that feed Malassezia yeast.")
        }
        if (finalPrimaryId == ARCHETYPE_HORMONAL) {
            stopAdvice.add("STOP manually squeezing, popping, or picking deep jawline nodules to prevent dermal wall rupture and permanent ice-pick scarring.")
        }

        // The two generic items appear only when no rule above added anything.
        if (stopAdvice.isEmpty()) {
            stopAdvice.add("STOP touching your face during the day and wash hands before applying any skincare products.")
            stopAdvice.add("STOP washing face with hot water; use lukewarm water to preserve natural barrier lipids.")
        }
        // distinct keeps the first occurrence of each string in insertion order.
        val cleanedAdvice = stopAdvice.distinct()

        // -------------------------------------------------------------
        // 11. Affordable Pharmacy Catalog
        // -------------------------------------------------------------
        val catalog = AFFORDABLE_PHARMACY_CATALOG
        // Items for the dominant archetype come first, then the rest in catalog order, capped at
        // five. Example: a malassezia primary yields the ketoconazole wash and clotrimazole cream,
        // then benzoyl peroxide, zinc and vitamin C.
        val primaryTargetMeds = catalog.filter { it.targetArchetype == finalPrimaryId }
        val secondaryTargetMeds = catalog.filter { it.targetArchetype != finalPrimaryId }
        val affordableMedications = (primaryTargetMeds + secondaryTargetMeds).take(5)

        // -------------------------------------------------------------
        // 12. Dermatologist Referral Triggers
        // -------------------------------------------------------------
        var requiresDermatologistRef = false
        // Stays null whenever no referral rule fires, so the report's reason is present only
        // alongside a true flag.
        var dermReferralReason: String? = null

        // Rules are checked in order and only the first match sets the reason. A GAGS score of 31
        // or more, or a severity text containing "severe", outranks nodule counts, and nodules
        // outrank the barrier rule.
        if (globalScore >= 31 || gagsSeverity.contains("severe")) {
            requiresDermatologistRef = true
            dermReferralReason = "Severe inflammatory acne detected (GAGS Score = ${globalScore}). In-person clinical evaluation by a board-certified dermatologist is advised for prescription systemic therapy (such as oral isotretinoin) to prevent permanent scarring."
        } else if (severeNodularCount >= 2) {
            requiresDermatologistRef = true
            dermReferralReason = "Multiple deep inflammatory nodules or cysts detected ($severeNodularCount lesions). In-person dermatological evaluation is advised for targeted intralesional therapy or oral medication."
        } else if (stings && activeAcidCount >= 3 && (cieA >= 14.5f || redness >= 60f)) {
            requiresDermatologistRef = true
            dermReferralReason = "Severe stratum corneum barrier disruption with multiple active acids and intense erythema. Requires in-person dermatological evaluation to manage suspected chemical contact dermatitis."
        }

        // Some bonuses add points without a reason, such as 3 to 5 lesions, one acid or no
        // stinging, so an archetype can show a fallback label despite a nonzero score.
        val reasoningContexts = mapOf(
            ARCHETYPE_HORMONAL to (if (hormonalReasons.isNotEmpty()) hormonalReasons else listOf("Cyclical endocrine baseline sensitivity")),
            ARCHETYPE_METABOLIC to (if (metabolicReasons.isNotEmpty()) metabolicReasons else listOf("Metabolic / dietary baseline")),
            ARCHETYPE_BARRIER to (if (barrierReasons.isNotEmpty()) barrierReasons else listOf("Topical barrier sensitivity")),
            ARCHETYPE_MALASSEZIA to (if (malasseziaReasons.isNotEmpty()) malasseziaReasons else listOf("Cutaneous microbial balance")),
            ARCHETYPE_MECHANICAL to (if (mechanicalReasons.isNotEmpty()) mechanicalReasons else listOf("Physical contact and friction"))
        )

        // One entry per archetype in ARCHETYPE_IDS order. confidenceScore is the likelihood as a
        // fraction with two decimals, for example 37 becomes 0.37. The item named is the first
        // catalog match for that archetype.
        val attributionsList = ARCHETYPE_IDS.map { id ->
            val meta = ARCHETYPE_METADATA_MAP[id]!!
            // The percentage here is the normalised value, so the attribution list agrees with
            // archetypeProbabilities.
            val pct = percentageMap[id] ?: 0
            // Every archetype has a catalog entry as the catalog stands, so the empty-string
            // fallback below applies only if an archetype loses all its entries.
            val matchedMed = catalog.find { it.targetArchetype == id }
            ArchetypeAttribution(
                archetypeId = id,
                displayName = meta.displayName,
                probabilityPercentage = pct,
                confidenceScore = (pct / 100.0 * 100.0).roundToLong() / 100.0f,
                primaryTriggerFactors = reasoningContexts[id] ?: emptyList(),
                clinicalMechanism = meta.clinicalMechanism,
                whatToStopProtocol = meta.stoppingGuidance,
                recommendedPharmacyGeneric = matchedMed?.genericName ?: ""
            )
        }

        // The formatter prints UTC time with a literal Z suffix; a new instance is made on each
        // call, so no SimpleDateFormat is shared between calls.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val reportTimeStr = sdf.format(Date())

        // archetypeProbabilities and rootCauseAttribution are the normalised maps, each summing to
        // 100; detailedArchetypes follows ARCHETYPE_IDS order.
        return ClinicalEtiologyReport(
            primaryArchetype = finalPrimaryId,
            primaryArchetypeDisplayName = primaryName,
            primaryProbability = primaryPercent,
            archetypeProbabilities = percentageMap,
            detailedArchetypes = attributionsList,
            rootCauseAttribution = finalDomainMap,
            whatToStopProtocol = cleanedAdvice,
            affordablePharmacyGuide = affordableMedications,
            isDoctorReferralRecommended = requiresDermatologistRef,
            doctorReferralReason = dermReferralReason,
            calculatedAt = reportTimeStr
        )
    }
}
