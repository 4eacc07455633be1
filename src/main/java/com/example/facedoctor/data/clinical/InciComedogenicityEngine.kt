/*
 * Scores the pore-clogging risk of a cosmetic ingredient list against a fixed in-memory table of
 * ingredients rated 0 to 5. analyzeIngredients splits the raw text into tokens and resolves each
 * one through findMatch. It sorts the matches into flagged (rating 3 and up) and low-risk lists,
 * then subtracts a penalty per flagged rating from 100 to get a score, a verdict band and an
 * advice string, all returned in one InciAnalysisResult. The object keeps no mutable state; each
 * call builds its own lists, so calls need no particular order. A preset list pairs sample product
 * names with ingredient text in the comma-separated form the parser expects.
 */
package com.example.facedoctor.data.clinical

import com.example.facedoctor.data.model.InciAnalysisResult
import com.example.facedoctor.data.model.InciIngredient
import java.util.Locale

/**
 * Offline database for cosmetic pore-clogging (comedogenicity) risk evaluation.
 */
object InciComedogenicityEngine {

    /**
     * findMatch searches this table top to bottom and returns the first entry that matches. The
     * position of an entry therefore decides which one wins when a token could match several. The
     * ratings stored here drive both the flagged/low-risk split at 3 and the size of each score
     * penalty.
     */
    private val INGREDIENT_DATABASE = listOf(
        // 4 - 5 (High to Severe Comedogenic - Pore Cloggers)
        InciIngredient("Isopropyl Myristate", "Isopropyl Myristate", 5, "Emollient", "Texture enhancer", "Severe Pore-Clogging (5)", "Rapidly penetrates and solidifies inside sebaceous follicles; prime trigger for closed comedones."),
        InciIngredient("Isopropyl Palmitate", "Isopropyl Palmitate", 4, "Emollient", "Thickener & binder", "High Risk (4)", "Heavy ester that increases follicular hyperkeratosis in acne-prone skin."),
        InciIngredient("Cocos Nucifera (Coconut) Oil", "Coconut Oil", 4, "Emollient", "Occlusive oil", "High Risk (4)", "High lauric acid triglyceride content creates an occlusive film trapping sebum and Cutibacterium acnes."),
        InciIngredient("Ethylhexyl Palmitate", "Ethylhexyl Palmitate", 4, "Emollient", "Silicone alternative", "High Risk (4)", "Common pore-clogging ester widely used in foundations and cleansing balms."),
        InciIngredient("Myristyl Myristate", "Myristyl Myristate", 5, "Emollient", "Wax / emulsion stabilizer", "Severe Pore-Clogging (5)", "Extremely comedogenic fatty ester; causes stubborn follicular plugging."),
        InciIngredient("Laureth-4", "Laureth-4", 5, "Surfactant", "Emulsifier", "Severe Pore-Clogging (5)", "Potent pore blocker frequently concealed in cleansing lotions and serums."),
        InciIngredient("Wheat Germ Oil", "Triticum Vulgare Oil", 5, "Emollient", "Nourishing oil", "Severe Pore-Clogging (5)", "Very heavy lipid with high comedogenic potential."),
        InciIngredient("Acetylated Lanolin", "Acetylated Lanolin", 4, "Emollient", "Skin conditioner", "High Risk (4)", "Known acnegenic derivative of sheep wool lipid."),
        InciIngredient("Cocoa Butter", "Theobroma Cacao Seed Butter", 4, "Emollient", "Rich butter", "High Risk (4)", "High stearic/palmitic fatty acid profile causes microcomedones on facial skin."),
        InciIngredient("Algae Extract", "Algae Extract", 4, "Active", "Hydrator / marine active", "High Risk (4)", "High iodine and mineral content can induce sudden pustular follicular eruptions."),
        InciIngredient("Potassium Chloride", "Potassium Chloride", 5, "Viscosity", "Thickener", "Severe Pore-Clogging (5)", "Saline thickener that causes acute follicular irritation and clogging."),
        
        // 3 (Moderate Comedogenic - Caution)
        InciIngredient("Stearic Acid", "Stearic Acid", 3, "Emulsifier", "Thickener & stabilizer", "Moderate Risk (3)", "Common fatty acid. Well tolerated on dry skin, but can aggravate active acne in high concentrations."),
        InciIngredient("Avocado Oil", "Persea Gratissima Oil", 3, "Emollient", "Nourishing oil", "Moderate Risk (3)", "Heavy oleic acid profile that can congest narrow follicular funnels."),
        InciIngredient("Sesame Oil", "Sesamum Indicum Seed Oil", 3, "Emollient", "Conditioning oil", "Moderate Risk (3)", "Moderately comedogenic for sensitive acne-prone skin."),
        InciIngredient("Glyceryl Stearate SE", "Glyceryl Stearate SE", 3, "Emulsifier", "Self-emulsifying base", "Moderate Risk (3)", "Potentially pore-blocking due to the presence of free potassium soaps."),
        InciIngredient("Myristic Acid", "Myristic Acid", 3, "Surfactant", "Foaming agent", "Moderate Risk (3)", "Saturated fatty acid commonly found in Japanese/Korean foaming cleansers."),
        InciIngredient("Soybean Oil", "Glycine Soja Oil", 3, "Emollient", "Antioxidant oil", "Moderate Risk (3)", "Can trigger microcomedones on congested oily skin."),
        
        // 1 - 2 (Low Comedogenic)
        InciIngredient("Cetearyl Alcohol", "Cetearyl Alcohol", 2, "Emollient", "Fatty alcohol stabilizer", "Low Risk (2)", "Generally safe fatty alcohol, but can occasionally trigger congestion when paired with ceteareth-20."),
        InciIngredient("Cetyl Alcohol", "Cetyl Alcohol", 2, "Emollient", "Fatty alcohol", "Low Risk (2)", "Safe for most skin types; hydrates barrier."),
        InciIngredient("Dimethicone", "Dimethicone", 1, "Occlusive", "Silicone protectant", "Low Risk (1)", "Large molecular size sits on top of skin without penetrating pores; forms a breathable protective barrier."),
        InciIngredient("Butylene Glycol", "Butylene Glycol", 1, "Humectant", "Solvent & texture", "Low Risk (1)", "Extremely safe hydrator with negligible pore-blocking capability."),
        InciIngredient("Tocopherol", "Vitamin E", 2, "Active", "Antioxidant", "Low Risk (2)", "Protects skin lipids from peroxidation; mildly occlusive in high purity."),
        InciIngredient("Jojoba Oil", "Simmondsia Chinensis Seed Oil", 2, "Emollient", "Wax ester", "Low Risk (2)", "Biomimetic to natural human sebum; balances oil production on most acne patients."),
        InciIngredient("Shea Butter", "Butyrospermum Parkii Butter", 2, "Emollient", "Rich butter", "Low Risk (2)", "High cinnamic acid and allantoin content calms skin, though heavy for very oily skin."),
        
        // 0 (Non-Comedogenic)
        InciIngredient("Water", "Aqua / Water", 0, "Solvent", "Base solvent", "Non-Comedogenic (0)", "Completely safe, essential universal solvent."),
        InciIngredient("Glycerin", "Glycerin", 0, "Humectant", "Barrier hydrator", "Non-Comedogenic (0)", "Gold standard natural humectant that pulls moisture into the stratum corneum without clogging pores."),
        InciIngredient("Squalane", "Squalane", 0, "Emollient", "Lightweight biomimetic lipid", "Non-Comedogenic (0)", "100% saturated hydrocarbon that mimics skin sebum without oxidizing or clogging pores."),
        InciIngredient("Hyaluronic Acid", "Sodium Hyaluronate", 0, "Humectant", "Deep hydrator", "Non-Comedogenic (0)", "Binds up to 1000x its weight in water with zero oiliness or comedogenic risk."),
        InciIngredient("Niacinamide", "Niacinamide (Vitamin B3)", 0, "Active", "Sebum regulator & anti-inflammatory", "Non-Comedogenic (0)", "Reduces sebum excretion rate, calms inflammatory papules, and prevents PIH marks."),
        InciIngredient("Salicylic Acid", "Salicylic Acid (BHA)", 0, "Active", "Lipophilic keratolytic", "Non-Comedogenic (0)", "Penetrates and clears oily pores, dissolving sebum plugs and microcomedones."),
        InciIngredient("Centella Asiatica Extract", "Cica / Gotu Kola", 0, "Active", "Barrier repair & soothing", "Non-Comedogenic (0)", "Potent anti-inflammatory botanical that calms active breakout redness."),
        InciIngredient("Ceramide NP", "Ceramide NP", 0, "Active", "Barrier lipid", "Non-Comedogenic (0)", "Restores essential intercellular lipids in depleted, peeling, or irritated skin barriers."),
        InciIngredient("Azelaic Acid", "Azelaic Acid", 0, "Active", "Antimicrobial & tyrosinase inhibitor", "Non-Comedogenic (0)", "Kills Cutibacterium acnes and prevents post-acne dark spots."),
        InciIngredient("Panthenol", "Provitamin B5", 0, "Humectant", "Soothing barrier agent", "Non-Comedogenic (0)", "Accelerates skin healing and reduces transepidermal water loss (TEWL)."),
        InciIngredient("Allantoin", "Allantoin", 0, "Active", "Skin protectant", "Non-Comedogenic (0)", "Soothes irritated epithelial tissue."),
        InciIngredient("Zinc Oxide", "Zinc Oxide", 0, "Active", "Mineral UV shield & antibacterial", "Non-Comedogenic (0)", "Protects against UV radiation while calming erythema and oiliness.")
    )

    /**
     * Each pair holds a product label and its ingredient text. Traced through analyzeIngredients,
     * the night-cream entry yields six flagged ingredients rated 5, 4, 4, 5, 5 and 3, with
     * penalties of 142 points and a clamped score of 0. Water and Cetearyl Alcohol land in the
     * low-risk list, and Fragrance lands in the unrecognized list.
     */
    val PRESET_PRODUCTS = listOf(
        Pair(
            "CeraVe Foaming Facial Cleanser",
            "Water, Glycerin, Sodium Methyl Cocoyl Taurate, Niacinamide, Hyaluronic Acid, Ceramide NP, Ceramide AP, Ceramide EOP, Phytosphingosine, Cholesterol, Citric Acid"
        ),
        Pair(
            "The Ordinary Niacinamide 10% + Zinc 1%",
            "Aqua (Water), Niacinamide, Pentylene Glycol, Zinc PCA, Dimethyl Isosorbide, Tamarindus Indica Seed Gum, Xanthan gum, Isoceteth-20, Ethoxydiglycol, Phenoxyethanol"
        ),
        Pair(
            "Heavy Pore-Clogging Night Cream",
            "Water, Isopropyl Myristate, Cocos Nucifera (Coconut) Oil, Ethylhexyl Palmitate, Cetearyl Alcohol, Laureth-4, Fragrance, Myristyl Myristate, Stearic Acid"
        ),
        Pair(
            "Minimalist 2% Salicylic Acid Serum",
            "Aloe Barbadensis Leaf Juice, Dimethyl Isosorbide, Salicylic Acid, Glycerin, Propylene Glycol, Butylene Glycol, Centella Asiatica Extract, Sodium Hyaluronate"
        )
    )

    /**
     * Parses a raw ingredient list and scores its comedogenic risk.
     */
    fun analyzeIngredients(productName: String, rawText: String): InciAnalysisResult {
        // Newlines, semicolons and bullets all become commas, so one split handles every common
        // separator, though a comma inside parentheses also splits a name. Each piece is trimmed
        // before a matching pair of double or single quotes is removed. Blank pieces and pieces of
        // one or two characters are then dropped, so "Water;\n'Glycerin', E" gives only the tokens
        // Water and Glycerin.
        val tokens = rawText
            .replace("\n", ",")
            .replace(";", ",")
            .replace("•", ",")
            .split(",")
            .map { it.trim().removeSurrounding("\"").removeSurrounding("'") }
            .filter { it.isNotBlank() && it.length > 2 }

        // Matches rated 3 or higher are flagged as pore-clogging, and lower ratings go to the
        // low-risk list. Both lists hold each database entry at most once, while unrecognized
        // tokens are kept as often as they appear.
        val clogging = mutableListOf<InciIngredient>()
        val safeList = mutableListOf<InciIngredient>()
        val unrecognized = mutableListOf<String>()

        for (token in tokens) {
            val match = findMatch(token)
            if (match != null) {
                if (match.comedogenicRating >= 3) {
                    // A name seen again is not added twice, whether it repeats in the text or is
                    // reached once by its name and once by its standardized name. It is therefore
                    // penalized only once below.
                    if (clogging.none { it.name == match.name }) {
                        clogging.add(match)
                    }
                } else {
                    if (safeList.none { it.name == match.name }) {
                        safeList.add(match)
                    }
                }
            } else {
                unrecognized.add(token)
            }
        }

        // Penalty scoring from a 100-point baseline
        var baseScore = 100
        // Each flagged ingredient costs 30 points at rating 5, 20 at rating 4 or 12 at rating 3.
        // One rating-5 ingredient leaves 70, two rating-4 ingredients leave 60, and three rating-3
        // ingredients leave 64.
        for (c in clogging) {
            if (c.comedogenicRating == 5) baseScore -= 30
            else if (c.comedogenicRating == 4) baseScore -= 20
            else if (c.comedogenicRating == 3) baseScore -= 12
            else baseScore -= 5
        }

        // Four or more heavy penalties push the raw total below zero, for example 100 - 142 = -42,
        // so the score is clamped into 0 to 100.
        val safetyScore = baseScore.coerceIn(0, 100)
        
        // With no flagged ingredients nothing is subtracted and the score stays 100, so the first
        // band is reached exactly when the flagged list is empty. Otherwise a score of 65 or more
        // is low to moderate, such as 88 for one rating-3 ingredient or 70 for one rating-5
        // ingredient. A score of 64 or less is a high hazard.
        val riskLevel = when {
            safetyScore >= 85 && clogging.isEmpty() -> "Clean & Non-Comedogenic"
            safetyScore >= 65 -> "Low to Moderate Comedogenic Risk"
            else -> "High Pore-Clogging Hazard"
        }

        // Any flagged ingredient rated 4 or 5 selects the strongest warning. maxBy returns the
        // first entry with the top rating, so among several rating-5 ingredients the one listed
        // earliest in the text is named. When only rating-3 ingredients are flagged, the milder
        // message lists them all.
        val clinicalSummary = if (clogging.any { it.comedogenicRating >= 4 }) {
            val worst = clogging.maxBy { it.comedogenicRating }
            "⚠️ This formula contains ${worst.name} (Rating ${worst.comedogenicRating}/5). Clinical dermatologists recommend avoiding this product on acne-prone skin, as it will trigger stubborn comedones and breakouts."
        } else if (clogging.isNotEmpty()) {
            "This formula contains mild-to-moderate pore-clogging agents (${clogging.joinToString(", ") { it.name }}). Monitor your T-zone closely. If small whiteheads appear within 1-2 weeks, discontinue use."
        } else {
            "✅ Excellent formula! No high-risk comedogenic ingredients detected. This product is safe and supportive for acne-prone skin and will not clog sebaceous ducts."
        }

        // totalIngredientsScanned counts every token, duplicates and unrecognized ones included,
        // so it can exceed the combined size of the three lists. Flagged ingredients are sorted
        // highest rating first, and the stable sort keeps text order within a rating. Only the
        // first eight unrecognized tokens are returned, and a blank product name gets a default
        // label.
        return InciAnalysisResult(
            productName = productName.ifBlank { "Scanned Cosmetic Product" },
            overallSafetyScore = safetyScore,
            overallVerdict = riskLevel,
            totalIngredientsScanned = tokens.size,
            flaggedComedogenicCount = clogging.size,
            flaggedIngredients = clogging.sortedByDescending { it.comedogenicRating },
            safeIngredients = safeList,
            unlistedIngredients = unrecognized.take(8),
            dermatologistAdvice = clinicalSummary
        )
    }

    /**
     * Matching is case-insensitive through lowercase with Locale.ROOT, so the result does not
     * depend on the device language. The scan is linear over the database and stops at the first
     * hit.
     */
    private fun findMatch(token: String): InciIngredient? {
        val cleanToken = token.lowercase(Locale.ROOT).trim()
        for (ingr in INGREDIENT_DATABASE) {
            val dbName = ingr.name.lowercase(Locale.ROOT)
            val dbStd = ingr.standardizedName.lowercase(Locale.ROOT)
            // Exact equality is checked against both names, but the substring check only against
            // name, and only one way: "aqua (water)" contains "water" and maps to Water, while a
            // shorter name such as "lanolin" is its own ingredient, not "Acetylated Lanolin".
            // "glycine soja oil" maps to Soybean Oil only through exact equality with the
            // standardized name.
            if (cleanToken == dbName || cleanToken == dbStd || cleanToken.contains(dbName)) {
                // Returning at once means a token containing several database names resolves to
                // whichever of them comes first in the database.
                return ingr
            }
        }
        // A null result sends the token to the unrecognized list in analyzeIngredients.
        return null
    }
}
