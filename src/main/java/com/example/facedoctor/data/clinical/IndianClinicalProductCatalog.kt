/*
 * Holds a fixed, in-memory catalogue of skincare, pharmacy and supplement entries, and ranks that
 * catalogue for one patient using their scan, intake quiz and follow-up answers. Each entry is
 * built through createProduct, which copies its arguments into a RecommendedProduct and adds three
 * store search links made from the encoded brand and name. rankProductsForPatient first turns its
 * inputs into default scores and a set of yes/no needs. It then gives every entry a base weight of
 * 50, adds fixed boosts where the entry's cluster tags or flags meet a need, and records a reason
 * for each boost. The result pairs every entry with a short reason text, sorted by weight from
 * high to low; nothing is filtered out and no state changes between calls.
 */
package com.example.facedoctor.data.clinical

import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.RecommendedProduct
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.SkinIntakeQuizData
import java.net.URLEncoder

/**
 * Curated dermatology-grade skincare catalog tailored for **Indian skin characteristics**. Features top-rated
 * brands, active concentrations (e.g., 10% Azelaic acid, 2% Salicylic), Indian Pharmacy Rx brands
 * (Cipla, Glenmark, Micro Labs, Alkem), and clinical tips for melanin-rich skin (PIH prevention,
 * oil/humidity control, non-comedogenic).
 */
object IndianClinicalProductCatalog {

    /**
     * Built once, on the first access to the object, and only read afterwards by
     * rankProductsForPatient. Entry order matters: the ranking uses a stable sort, so entries with
     * equal weight keep the order they have here. The clusters strings are compared by exact,
     * case-sensitive equality, so each one must use a spelling the ranking checks: comedonal_acne,
     * inflammatory_acne, oily_pores, pih_dark_spots, dry_peeling, redness_barrier,
     * fungal_folliculitis, hair_scalp_dandruff, hormonal_jawline or beard_folliculitis. Entries
     * also carry oral_support, but no ranking branch reads it; tablets are boosted through
     * isOralTablet instead.
     */
    val allProducts: List<RecommendedProduct> = listOf(
        // =========================================================================
        // CLEANSERS
        // =========================================================================
        createProduct(
            id = "rec_cleanser_bha",
            category = "Cleanser",
            brand = "Minimalist",
            name = "2% Salicylic Acid + LHA Face Cleanser",
            activeConcentration = "2% Salicylic Acid (BHA) + Capryloyl Salicylic Acid (LHA) + Zinc",
            subtitle = "Multi-level pore cleansing for oily, blackhead, and breakout-prone Indian skin.",
            priceInRupees = 299,
            volume = "100 ml",
            rating = 4.9f,
            reviewCount = "18.4k reviews",
            tags = listOf("2% BHA + LHA", "Sulfate Free", "0/5 Comedogenic"),
            benefits = listOf(
                "LHA stays on outer skin layers while BHA penetrates deep into oil-congested pores",
                "Zinc PCA controls excess humidity sebum without stripping the barrier",
                "Ideal for Indian summer/monsoon T-zone congestion"
            ),
            ingredients = listOf("Aqua", "Salicylic Acid (2%)", "Capryloyl Salicylic Acid", "Zinc PCA", "Panthenol", "Allantoin"),
            howToUse = "Massage coin-sized amount onto damp face for 60 seconds once or twice daily, focusing on nose, forehead, and chin. Rinse with lukewarm water.",
            clusters = listOf("comedonal_acne", "inflammatory_acne", "oily_pores"),
            imageUrl = IMG_CLEANSER
        ),
        createProduct(
            id = "rec_cleanser_1",
            category = "Cleanser",
            brand = "Cetaphil",
            name = "Gentle Skin Cleanser (Niacinamide & Panthenol)",
            activeConcentration = "Micellar Technology + Niacinamide + Vitamin B5",
            subtitle = "Soap-free dermatologist staple for dry, sensitive, or peeling barrier skin.",
            priceInRupees = 399,
            volume = "125 ml",
            rating = 4.8f,
            reviewCount = "24.1k reviews",
            tags = listOf("Soap-Free", "Barrier Safe", "pH Balanced"),
            benefits = listOf(
                "Cleanses gently without stripping natural ceramides",
                "Prevents tightness caused by hard Indian tap water or night retinoids",
                "Clinically proven for sensitive and redness-prone skin"
            ),
            ingredients = listOf("Aqua", "Glycerin", "Cetearyl Alcohol", "Panthenol", "Niacinamide", "Pantolactone"),
            howToUse = "Apply coin-sized amount to damp skin, massage gently for 45 seconds, and rinse thoroughly.",
            clusters = listOf("redness_barrier", "dry_peeling"),
            isRxOrPharmacy = true,
            imageUrl = IMG_CLEANSER
        ),
        createProduct(
            id = "ind_cleanser_saslic",
            category = "Cleanser",
            brand = "Cipla",
            name = "Saslic DS Foaming Face Wash (2% Salicylic)",
            activeConcentration = "2% Salicylic Acid USP in Foaming Base",
            subtitle = "Indian pharmacy gold-standard foaming wash for stubborn comedones and oily acne.",
            priceInRupees = 475,
            volume = "60 ml",
            rating = 4.9f,
            reviewCount = "6.8k reviews",
            tags = listOf("Indian Pharmacy", "2% BHA Foam", "Comedolytic"),
            benefits = listOf(
                "Rapidly dissolves stubborn sebum plugs, blackheads, and closed whiteheads",
                "Instant foaming pump requires only 1 pump per wash",
                "Prescribed across India for Grade 1–3 acne and scalp-line forehead bumps"
            ),
            ingredients = listOf("Purified Water", "Salicylic Acid USP (2.0% w/v)", "Cocamidopropyl Betaine", "Propylene Glycol"),
            howToUse = "Dispense 1 pump onto wet palms, massage over acne zones for 45–60 seconds (leave lather for 30s), then rinse off. Use once daily.",
            clusters = listOf("comedonal_acne", "inflammatory_acne", "oily_pores", "fungal_folliculitis"),
            isRxOrPharmacy = true,
            imageUrl = IMG_CLEANSER
        ),
                createProduct(
            id = "ind_cleanser_sebamed",
            category = "Cleanser",
            brand = "Sebamed",
            name = "Clear Face Cleansing Foam pH 5.5",
            activeConcentration = "Montaline C40 + Panthenol (pH 5.5)",
            subtitle = "Antibacterial pH 5.5 foam that fights acne bacteria without acid irritation.",
            priceInRupees = 580,
            volume = "150 ml",
            rating = 4.9f,
            reviewCount = "8.2k reviews",
            tags = listOf("pH 5.5", "Montaline C40", "Fungal Acne Safe"),
            benefits = listOf(
                "Maintains the biological pH 5.5 acid mantle that inhibits C. acnes bacteria",
                "100% free of oils, esters, and soap—completely safe for Malassezia (fungal) acne",
                "Panthenol regenerates irritated or inflamed skin"
            ),
            ingredients = listOf("Aqua", "Cocamidopropylbetainamide MEA Chloride (Montaline C40)", "Panthenol", "Sodium Lactate"),
            howToUse = "Pump 1–2 puffs of foam onto wet face, leave for 60 seconds for antibacterial action, and rinse off.",
            clusters = listOf("inflammatory_acne", "fungal_folliculitis", "redness_barrier", "beard_folliculitis"),
            isRxOrPharmacy = true,
            imageUrl = IMG_CLEANSER
        ),
        createProduct(
            id = "ind_cleanser_ahaglow",
            category = "Cleanser",
            brand = "Torrent Pharma",
            name = "Ahaglow S Foaming Face Wash",
            activeConcentration = "Glycolic Acid (AHA) + Salicylic Acid (BHA) + Aloe",
            subtitle = "Dual AHA+BHA pharmacy wash for acne marks, dullness, and clogged pores.",
            priceInRupees = 665,
            volume = "100 ml",
            rating = 4.8f,
            reviewCount = "5.4k reviews",
            tags = listOf("AHA + BHA", "Indian Pharmacy", "Tan & Mark Removal"),
            benefits = listOf(
                "Glycolic acid exfoliates dead dark surface cells while Salicylic acid clears pores",
                "Helps fade post-acne brown marks (PIH) and sun tan",
                "Aloe vera and Vitamin E prevent excessive dryness"
            ),
            ingredients = listOf("Aqua", "Glycolic Acid", "Salicylic Acid", "Aloe Barbadensis", "Tocopheryl Acetate"),
            howToUse = "Use once daily in the morning or evening. Massage foam for 45 seconds and rinse thoroughly. Always wear SPF 50 in daytime.",
            clusters = listOf("pih_dark_spots", "comedonal_acne", "oily_pores"),
            isRxOrPharmacy = true,
            imageUrl = IMG_CLEANSER
        ),
        createProduct(
            id = "ind_cleanser_cerave",
            category = "Cleanser",
            brand = "CeraVe",
            name = "Foaming Cleanser (Ceramides + Niacinamide)",
            activeConcentration = "3 Essential Ceramides (1, 3, 6-II) + Niacinamide + HA",
            subtitle = "Removes excess oil and dirt while replenishing 3 essential skin ceramides.",
            priceInRupees = 490,
            volume = "88 ml",
            rating = 4.9f,
            reviewCount = "14.2k reviews",
            tags = listOf("3 Ceramides", "Niacinamide", "Non-Comedogenic"),
            benefits = listOf(
                "Foams gently to clear T-zone oil without disturbing the lipid barrier",
                "Niacinamide calms redness while Hyaluronic Acid retains moisture",
                "Fragrance-free and non-comedogenic"
            ),
            ingredients = listOf("Aqua", "Cocamidopropyl Hydroxysultaine", "Glycerin", "Niacinamide", "Ceramide NP", "Ceramide AP", "Ceramide EOP"),
            howToUse = "Massage onto wet skin morning and night for 60 seconds, then rinse.",
            clusters = listOf("oily_pores", "redness_barrier", "comedonal_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_CLEANSER
        ),
                createProduct(
            id = "ind_cleanser_simple",
            category = "Cleanser",
            brand = "Simple",
            name = "Kind to Skin Refreshing Facial Wash",
            activeConcentration = "Pro-Vitamin B5 + Vitamin E + Triple Purified Water",
            subtitle = "100% soap-free, budget-friendly gentle gel wash for reactive everyday cleansing.",
            priceInRupees = 385,
            volume = "150 ml",
            rating = 4.8f,
            reviewCount = "21.0k reviews",
            tags = listOf("100% Soap Free", "No Harsh Chemicals", "Budget Friendly"),
            benefits = listOf(
                "Zero artificial perfume, color, soap, or drying alcohol",
                "Safe morning cleanser when using prescription gels at night",
                "Leaves skin soft and hydrated even in hard water cities"
            ),
            ingredients = listOf("Aqua", "Cocamidopropyl Betaine", "Propylene Glycol", "Panthenol", "Tocopheryl Acetate", "Bisabolol"),
            howToUse = "Lather a small amount in wet hands, massage across face for 60 seconds, and rinse with cool/lukewarm water.",
            clusters = listOf("redness_barrier", "dry_peeling"),
            imageUrl = IMG_CLEANSER
        ),
        createProduct(
            id = "ind_cleanser_bioderma",
            category = "Cleanser",
            brand = "Bioderma",
            name = "Sensibio Gel Moussant Soothing Micellar Cleanser",
            activeConcentration = "DAF Patent Complex + Coco-Glucoside",
            subtitle = "Ultra-calming French pharmacy cleanser for flushed, irritated, or damaged barriers.",
            priceInRupees = 649,
            volume = "100 ml",
            rating = 4.9f,
            reviewCount = "4.6k reviews",
            tags = listOf("Sensibio DAF", "Redness Relief", "Sulfate Free"),
            benefits = listOf(
                "Increases the tolerance threshold of sensitive, reactive facial skin",
                "Lipid-restoring coco-glucoside boosts skin hydration by 77%",
                "Ideal if active acne treatments have made your skin red or stinging"
            ),
            ingredients = listOf("Aqua", "Sodium Cocoamphoacetate", "Propanediol", "Coco-Glucoside", "Mannitol", "Xylitol", "Rhamnose"),
            howToUse = "Apply on wet skin, work into a soft foam, rinse thoroughly and gently pat dry.",
            clusters = listOf("redness_barrier", "dry_peeling"),
            isRxOrPharmacy = true,
            imageUrl = IMG_CLEANSER
        ),

        // =========================================================================
        // PHARMACY GELS & SPOT TREATMENTS
        // =========================================================================
        createProduct(
            id = "ind_rx_sebogel",
            category = "Pharmacy Gel",
            brand = "Fixes / Indian Pharmacy",
            name = "Sebogel (Salicylic Acid 2% + Nicotinamide 6%)",
            activeConcentration = "2% Salicylic Acid + 6% Nicotinamide (Vitamin B3)",
            subtitle = "Iconic Indian pharmacy gel that clears clogged pores, whiteheads, and redness together.",
            priceInRupees = 260,
            volume = "30 g",
            rating = 4.9f,
            reviewCount = "9.5k reviews",
            tags = listOf("2% BHA + 6% B3", "Tata 1mg Bestseller", "Oil-Free Gel"),
            benefits = listOf(
                "2% Salicylic Acid unclogs pores while 6% Nicotinamide prevents irritation and dark marks",
                "Much gentler on Indian melanin-rich skin than harsh peroxide creams",
                "Targets blackheads, whiteheads, and mild inflammatory pimples"
            ),
            ingredients = listOf("Salicylic Acid IP (2.0% w/w)", "Nicotinamide IP (6.0% w/w)", "Aloe Vera Gel Base"),
            howToUse = "Apply a thin pea-sized layer over congested zones or individual bumps at night on dry skin, followed by moisturizer.",
            clusters = listOf("comedonal_acne", "inflammatory_acne", "oily_pores", "fungal_folliculitis"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_rx_aziderm10",
            category = "Pharmacy Gel",
            brand = "Micro Labs",
            name = "Aziderm 10% Gel (Micronized Azelaic Acid)",
            activeConcentration = "10% Azelaic Acid w/w",
            subtitle = "Dermatologist #1 choice for active red pimples AND dark brown post-acne marks (PIH).",
            priceInRupees = 335,
            volume = "15 g",
            rating = 4.9f,
            reviewCount = "7.9k reviews",
            tags = listOf("10% Azelaic Acid", "Clears Pimples + Marks", "Safe for Indian Skin"),
            benefits = listOf(
                "Selectively blocks hyperactive melanocytes so pimples don't leave dark brown spots",
                "Kills acne bacteria, reduces redness, and unclogs follicles simultaneously",
                "Safe for sensitive skin and forehead fungal bumps"
            ),
            ingredients = listOf("Azelaic Acid (10% w/w)", "Benzoic Acid", "Aqueous Gel Base"),
            howToUse = "Wait until face is 100% dry after washing. Dot a pea-sized amount over blemishes and dark marks once daily (or after moisturizer if sensitive).",
            clusters = listOf("pih_dark_spots", "inflammatory_acne", "redness_barrier", "fungal_folliculitis", "beard_folliculitis"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_rx_aziderm20",
            category = "Pharmacy Gel",
            brand = "Micro Labs",
            name = "Aziderm 20% Cream (High-Strength Azelaic Acid)",
            activeConcentration = "20% Azelaic Acid w/w",
            subtitle = "Clinical strength for stubborn post-acne hyperpigmentation (PIH) and melasma.",
            priceInRupees = 375,
            volume = "15 g",
            rating = 4.8f,
            reviewCount = "4.2k reviews",
            tags = listOf("20% Azelaic Acid", "Stubborn Dark Spots", "Pharmacy Grade"),
            benefits = listOf(
                "Clinical gold standard for fading deep brown acne marks on Indian skin tones",
                "Prevents new comedones while evening out blotchy skin tone",
                "Zero hydroquinone—safe for multi-month pigment correction"
            ),
            ingredients = listOf("Azelaic Acid (20% w/w)", "Cream Base"),
            howToUse = "Use only after building tolerance to 10% Azelaic Acid. Apply a half-pea amount to dark spots at night on dry skin. Always wear SPF 50 in AM.",
            clusters = listOf("pih_dark_spots", "hormonal_jawline"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_rx_benzac",
            category = "Pharmacy Gel",
            brand = "Galderma",
            name = "Benzac AC 2.5% Gel (Acrylates Copolymer BPO)",
            activeConcentration = "2.5% Hydrous Benzoyl Peroxide in Acrylates Copolymer Beads",
            subtitle = "Rapidly kills acne bacteria in red/pus pimples while absorbing 4x its weight in sebum.",
            priceInRupees = 145,
            volume = "30 g",
            rating = 4.8f,
            reviewCount = "11.3k reviews",
            tags = listOf("2.5% Micronized BPO", "Spot Treatment", "Acrylates Beads"),
            benefits = listOf(
                "2.5% concentration is clinically proven as effective as 5% or 10% with 70% less irritation on Indian skin",
                "Acrylates copolymer beads release glycerin while absorbing excess pore oil",
                "C. acnes bacteria can never develop resistance to Benzoyl Peroxide"
            ),
            ingredients = listOf("Hydrous Benzoyl Peroxide eq. to Anhydrous BPO (2.5% w/w)", "Acrylates Copolymer", "Glycerin"),
            howToUse = "INDIAN SKIN SAFETY METHOD (Short-Contact): Apply a tiny dot ONLY on active red/pus pimples for 1–2 hours in the evening, then wash off and moisturize (prevents dark burn marks).",
            clusters = listOf("inflammatory_acne", "hormonal_jawline", "beard_folliculitis"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_rx_adaferin",
            category = "Pharmacy Gel",
            brand = "Galderma",
            name = "Adaferin 0.1% Gel (Adapalene 3rd-Gen Retinoid)",
            activeConcentration = "0.1% Adapalene w/w",
            subtitle = "Gold-standard night retinoid to clear deep comedones, whiteheads, and recurring acne.",
            priceInRupees = 360,
            volume = "15 g",
            rating = 4.9f,
            reviewCount = "5.9k reviews",
            tags = listOf("0.1% Adapalene", "Night Only", "Stops Root Clogging"),
            benefits = listOf(
                "Normalizes follicular skin cell shedding so pores stop getting clogged at the root",
                "Anti-inflammatory action calms deep papules over 6–12 weeks",
                "Prevents atrophic acne pitting and refines skin texture"
            ),
            ingredients = listOf("Adapalene (0.1% w/w)", "Propylene Glycol", "Carbomer", "Poloxamer"),
            howToUse = "SANDWICH METHOD (3 Nights/Week first 2 weeks): Apply moisturizer first, wait 10 mins, dot a SINGLE PEA-SIZED amount of Adaferin across face (avoid eyes/lips/nose corners), then seal with moisturizer.",
            clusters = listOf("comedonal_acne", "inflammatory_acne", "hormonal_jawline"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_rx_derivacms",
            category = "Pharmacy Gel",
            brand = "Glenmark",
            name = "Deriva CMS Gel (Adapalene Microspheres)",
            activeConcentration = "0.1% Adapalene in Controlled-Release Microsponge",
            subtitle = "Microsphere time-release Adapalene designed to minimize retinoid dryness and peeling.",
            priceInRupees = 380,
            volume = "15 g",
            rating = 4.8f,
            reviewCount = "4.1k reviews",
            tags = listOf("Microsphere Tech", "Low Irritation", "Night Comedolytic"),
            benefits = listOf(
                "Microsponge delivery releases Adapalene slowly over 6 hours instead of all at once",
                "Reduces peeling and redness compared to standard retinoid gels",
                "Note: Consult a dermatologist if combining with prescription antibiotics"
            ),
            ingredients = listOf("Adapalene Microspheres (0.1% w/w)", "Aqueous Gel Base"),
            howToUse = "Apply a pea-sized amount at night on dry skin 3 times a week, gradually increasing as tolerated. Always wear SPF 50 in AM.",
            clusters = listOf("comedonal_acne", "inflammatory_acne", "hormonal_jawline"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_rx_picspot",
            category = "Pharmacy Gel",
            brand = "emcURE / Pharmacy",
            name = "Picspot 15% Gel (Micronized Azelaic Acid 15%)",
            activeConcentration = "15% Azelaic Acid Gel",
            subtitle = "Optimal 15% gel concentration prescribed for rosacea-like redness, acne, and PIH marks.",
            priceInRupees = 340,
            volume = "15 g",
            rating = 4.8f,
            reviewCount = "2.8k reviews",
            tags = listOf("15% Azelaic Gel", "Redness + Blemishes", "Breathable Gel"),
            benefits = listOf(
                "15% gel penetrates faster than 20% cream without heavy residue",
                "Calms vascular cheek redness (PIE) and dark brown marks (PIH)",
                "Non-photosensitizing and antibiotic-free"
            ),
            ingredients = listOf("Azelaic Acid (15% w/w)", "Micronized Aqueous Gel Base"),
            howToUse = "Apply a pea-sized amount on dry skin in the evening over red or pigmented acne zones, followed by ceramide moisturizer.",
            clusters = listOf("pih_dark_spots", "redness_barrier", "inflammatory_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_rx_kojivit",
            category = "Pharmacy Gel",
            brand = "Micro Labs",
            name = "Kojivit Ultra Gel (Multi-Pathway Depigmenting)",
            activeConcentration = "Kojic Acid Dipalmitate + Alpha Arbutin + Glycolic + Niacinamide",
            subtitle = "Targeted Indian pharmacy depigmenting gel for stubborn dark spots, tan, and melasma.",
            priceInRupees = 590,
            volume = "30 g",
            rating = 4.8f,
            reviewCount = "6.1k reviews",
            tags = listOf("Kojic + Arbutin", "Melasma & PIH", "Steroid-Free"),
            benefits = listOf(
                "Blocks tyrosinase enzyme via 4 synergistic non-steroidal pathways",
                "Fades dark acne scars, forehead tanning, and uneven perioral pigmentation",
                "Contains Mulberry extract, Vitamin E, and Allantoin"
            ),
            ingredients = listOf("Kojic Acid Dipalmitate", "Arbutin", "Glycolic Acid", "Niacinamide", "Octinoxate", "Mulberry Extract"),
            howToUse = "Apply at night ONLY on dark spots or pigmented patches after active acne has flattened. Strict SPF 50+ required every morning.",
            clusters = listOf("pih_dark_spots"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_rx_demelan",
            category = "Pharmacy Gel",
            brand = "Glenmark",
            name = "Demelan Cream (Glycolic 10% + Arbutin 5% + Kojic 2%)",
            activeConcentration = "10% Glycolic Acid + 5% Alpha Arbutin + 2% Kojic Acid",
            subtitle = "Intensive dermatologist cream for old post-inflammatory dark marks and hyperpigmentation.",
            priceInRupees = 495,
            volume = "20 g",
            rating = 4.8f,
            reviewCount = "4.9k reviews",
            tags = listOf("Triple Pigment Blocker", "Old Acne Marks", "Night Only"),
            benefits = listOf(
                "Exfoliates pigmented surface keratinocytes while halting excess melanin transfer",
                "Specifically formulated for Fitzpatrick Type IV–V Indian skin hyperpigmentation",
                "Steroid-free and hydroquinone-free"
            ),
            ingredients = listOf("Glycolic Acid (10%)", "Arbutin (5%)", "Kojic Acid Dipalmitate (2%)"),
            howToUse = "Apply a tiny dot onto dark spots 3 nights a week (do not apply on open pimples or irritated skin). Follow with moisturizer.",
            clusters = listOf("pih_dark_spots"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
                createProduct(
            id = "ind_rx_clindac",
            category = "Pharmacy Gel",
            brand = "Alkem / Galderma",
            name = "Clindac A 1% Gel (Clindamycin Phosphate)",
            activeConcentration = "1% Clindamycin Phosphate Topical Gel",
            subtitle = "Targeted antibacterial spot gel for tender pus-filled pustules and shaving folliculitis.",
            priceInRupees = 250,
            volume = "20 g",
            rating = 4.7f,
            reviewCount = "5.3k reviews",
            tags = listOf("Rx Spot Gel", "Pustules & Folliculitis", "Short-Term Only"),
            benefits = listOf(
                "Rapidly calms painful pus-filled pimples and beard/hairline bacterial folliculitis",
                "Clinical Rule: Always pair with a Benzoyl Peroxide wash/gel and do not use for >8 weeks to prevent bacterial resistance"
            ),
            ingredients = listOf("Clindamycin Phosphate USP eq. to Clindamycin (1.0% w/w)", "Allantoin", "Gel Base"),
            howToUse = "Dab directly onto active tender pustules or shaving bumps for 7–14 days. Consult a physician before prolonged antibiotic use.",
            clusters = listOf("inflammatory_acne", "beard_folliculitis"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),

        // =========================================================================
        // SERUMS & ACTIVES
        // =========================================================================
        createProduct(
            id = "rec_serum_niacinamide",
            category = "Serum",
            brand = "Minimalist",
            name = "5% Niacinamide + 1% Hyaluronic Acid + Bifida Serum",
            activeConcentration = "5% Vitamin B3 + 1% Sodium Hyaluronate + Bifida Ferment",
            subtitle = "Golden-ratio 5% clinical concentration that refines pores and repairs barrier with zero stinging.",
            priceInRupees = 599,
            volume = "30 ml",
            rating = 4.9f,
            reviewCount = "22.5k reviews",
            tags = listOf("5% Niacinamide", "Bifida Barrier", "Beginner Safe"),
            benefits = listOf(
                "Clinical studies show 5% Niacinamide is optimal for barrier ceramide synthesis without the flushing caused by 10%+",
                "Visibly tightens enlarged pores and balances daytime T-zone oil",
                "Bifida ferment lysate strengthens microbiome resilience"
            ),
            ingredients = listOf("Aloe Vera Juice", "Niacinamide (5%)", "Dimethyl Isosorbide", "Bifida Ferment Lysate", "Sodium Hyaluronate (1%)", "Panthenol"),
            howToUse = "Apply 3–4 drops every morning and evening on clean skin before moisturizer.",
            clusters = listOf("oily_pores", "redness_barrier", "pih_dark_spots", "comedonal_acne"),
            imageUrl = IMG_SERUM
        ),
        createProduct(
            id = "ind_serum_min_nia10",
            category = "Serum",
            brand = "Minimalist",
            name = "10% Niacinamide + Zinc PCA + Matmarine Serum",
            activeConcentration = "10% Niacinamide (Lonza Grade) + 1% Zinc + Matmarine",
            subtitle = "High-strength oil control and blemish mark corrector for very oily Indian skin.",
            priceInRupees = 599,
            volume = "30 ml",
            rating = 4.8f,
            reviewCount = "31.0k reviews",
            tags = listOf("10% Niacinamide", "Matmarine Biotech", "Heavy Oil Control"),
            benefits = listOf(
                "Matmarine biotech extract reduces excess sebum shine and pore surface area",
                "Pure Lonza Niacinamide with ultra-low nicotinic acid (<100 ppm) to prevent redness",
                "Fades post-acne blemishes and congestion"
            ),
            ingredients = listOf("Aqua", "Niacinamide (10%)", "Pentylene Glycol", "Zinc PCA (1%)", "Pseudoalteromonas Ferment Extract (Matmarine)", "Acetyl Glucosamine"),
            howToUse = "Pat 3 drops across oily forehead, nose, and cheeks once daily in the morning.",
            clusters = listOf("oily_pores", "pih_dark_spots"),
            imageUrl = IMG_SERUM
        ),
        createProduct(
            id = "ind_serum_dermaco_bha",
            category = "Serum",
            brand = "The Derma Co",
            name = "2% Salicylic Acid Serum with Witch Hazel & Willow Bark",
            activeConcentration = "2% Encapsulated Salicylic Acid (BHA)",
            subtitle = "Leave-on pore-clearing BHA serum for stubborn blackheads, sebaceous filaments, and whiteheads.",
            priceInRupees = 499,
            volume = "30 ml",
            rating = 4.8f,
            reviewCount = "15.2k reviews",
            tags = listOf("2% Encapsulated BHA", "Blackhead Dissolver", "2–3x Weekly PM"),
            benefits = listOf(
                "Oil-soluble BHA travels deep inside clogged pores to dissolve hardened sebum plugs",
                "Shrinks active pimples and clears nose blackheads",
                "Encapsulated delivery reduces surface dryness"
            ),
            ingredients = listOf("Aqua", "Salicylic Acid (2%)", "Hamamelis Virginiana (Witch Hazel)", "Salix Alba (Willow) Bark Extract", "Glycerin"),
            howToUse = "Apply 2–3 drops at night on dry skin ONLY 2 to 3 times a week. Do NOT layer on the same night as Adapalene/Retinol.",
            clusters = listOf("comedonal_acne", "oily_pores", "inflammatory_acne"),
            imageUrl = IMG_SERUM
        ),
                createProduct(
            id = "rec_serum_1",
            category = "Serum",
            brand = "Deconstruct",
            name = "Clearing Serum (5% Niacinamide + 2% Alpha Arbutin)",
            activeConcentration = "5% Niacinamide + 2% Alpha Arbutin",
            subtitle = "Dual-action brightening serum that clears both post-acne brown marks and dullness.",
            priceInRupees = 579,
            volume = "30 ml",
            rating = 4.9f,
            reviewCount = "9.8k reviews",
            tags = listOf("2% Alpha Arbutin", "5% Niacinamide", "PIH Mark Eraser"),
            benefits = listOf(
                "Alpha Arbutin safely inhibits melanin synthesis while Niacinamide stops melanosome transfer",
                "Gentle enough for daily morning and night use on acne-prone Indian skin",
                "Lightweight water-gel texture that never clogs pores"
            ),
            ingredients = listOf("Aqua", "Niacinamide (5%)", "Alpha Arbutin (2%)", "Sodium PCA", "Glycerin", "Allantoin"),
            howToUse = "Apply 3–4 drops morning and night before moisturizer and SPF 50.",
            clusters = listOf("pih_dark_spots", "oily_pores"),
            imageUrl = IMG_SERUM
        ),
        createProduct(
            id = "ind_serum_min_arbutin",
            category = "Serum",
            brand = "Minimalist",
            name = "2% Alpha Arbutin + Butylresorcinol + Hyaluronic Acid",
            activeConcentration = "2% Alpha Arbutin + 4-n-Butylresorcinol + Ferulic Acid",
            subtitle = "Advanced tyrosinase-blocking serum for hyperpigmentation, sun spots, and dark acne marks.",
            priceInRupees = 549,
            volume = "30 ml",
            rating = 4.9f,
            reviewCount = "19.3k reviews",
            tags = listOf("Alpha Arbutin + Resorcinol", "Tan & Spot Fade", "Fragrance Free"),
            benefits = listOf(
                "Combines 2% Alpha Arbutin with potent 4-n-Butylresorcinol for faster dark spot clearance",
                "Reduces UV-induced tanning and post-pimple brown patches",
                "Hydrating Hyaluronic Acid base"
            ),
            ingredients = listOf("Aloe Vera Juice", "Alpha Arbutin (2%)", "Dimethyl Isosorbide", "4-n-Butylresorcinol", "Sodium Hyaluronate", "Ferulic Acid"),
            howToUse = "Apply 3 drops morning and evening before moisturizer. Mandatory SPF 50+ in daytime.",
            clusters = listOf("pih_dark_spots"),
            imageUrl = IMG_SERUM
        ),
        createProduct(
            id = "ind_serum_min_tranexamic",
            category = "Serum",
            brand = "Minimalist",
            name = "3% Tranexamic Acid + 3% Mandelic + 0.3% Salicylic Serum",
            activeConcentration = "3% Tranexamic Acid + 1% Hydroxyphenoxy Propionic Acid + 3% Mandelic Acid",
            subtitle = "Targeted night treatment for stubborn red/purple (PIE) and deep brown (PIH) acne scars.",
            priceInRupees = 649,
            volume = "30 ml",
            rating = 4.9f,
            reviewCount = "12.7k reviews",
            tags = listOf("3% Tranexamic", "PIE + PIH Scars", "Melasma Safe"),
            benefits = listOf(
                "Tranexamic acid calms both vascular red post-acne marks (PIE) and brown pigment (PIH)",
                "Gentle large-molecule Mandelic Acid smooths rough texture without triggering rebound pigment",
                "Ideal once active breakouts have calmed down"
            ),
            ingredients = listOf("Aqua", "Tranexamic Acid (3%)", "Mandelic Acid (3%)", "Hydroxyphenoxy Propionic Acid (1%)", "Salicylic Acid (0.3%)"),
            howToUse = "Apply 3–4 drops in the evening on clean dry skin before moisturizer.",
            clusters = listOf("pih_dark_spots", "redness_barrier"),
            imageUrl = IMG_SERUM
        ),
                createProduct(
            id = "ind_serum_min_vitc",
            category = "Serum",
            brand = "Minimalist",
            name = "10% Vitamin C (Ethyl Ascorbic Acid) + 1% Acetyl Glucosamine",
            activeConcentration = "10% 3-O-Ethyl Ascorbic Acid + Centella Water",
            subtitle = "Stable, non-oxidizing Vitamin C formulated in soothing Centella water for morning radiance.",
            priceInRupees = 699,
            volume = "30 ml",
            rating = 4.8f,
            reviewCount = "16.4k reviews",
            tags = listOf("Stable 10% Vit C", "Centella Base", "AM Antioxidant"),
            benefits = listOf(
                "86% pure Vitamin C content that never turns brown or oxidizes in Indian heat",
                "Boosts morning sunscreen protection against urban pollution and UV free radicals",
                "Centella Asiatica water base prevents stinging"
            ),
            ingredients = listOf("Centella Asiatica Leaf Water", "3-O-Ethyl Ascorbic Acid (10%)", "Acetyl Glucosamine (1%)", "Panthenol"),
            howToUse = "Apply 3 drops every morning before moisturizer and SPF 50+ (avoid if you have many open painful pustules).",
            clusters = listOf("pih_dark_spots"),
            imageUrl = IMG_SERUM
        ),
        createProduct(
            id = "ind_serum_plum_nia",
            category = "Serum",
            brand = "Plum",
            name = "5% Niacinamide & Rice Water Brightening Serum",
            activeConcentration = "5% Niacinamide + Fermented Rice Water + Squalane",
            subtitle = "Milky-light soothing serum for combination skin seeking glass-skin clarity and calm pores.",
            priceInRupees = 599,
            volume = "30 ml",
            rating = 4.8f,
            reviewCount = "14.9k reviews",
            tags = listOf("Rice Ferment", "5% Niacinamide", "Soothing"),
            benefits = listOf(
                "Fermented rice water amino acids brighten dull skin while 5% Niacinamide refines pores",
                "Cushioning texture hydrates dry cheeks while balancing oily T-zones",
                "100% fragrance-free and vegan"
            ),
            ingredients = listOf("Aqua", "Niacinamide (5%)", "Oryza Sativa (Rice) Ferment Extract", "Squalane", "Caffeine", "Tocopherol"),
            howToUse = "Pat 3–4 drops into damp skin morning and night.",
            clusters = listOf("redness_barrier", "pih_dark_spots", "oily_pores"),
            imageUrl = IMG_SERUM
        ),
        createProduct(
            id = "ind_serum_ordinary_nia",
            category = "Serum",
            brand = "The Ordinary",
            name = "Niacinamide 10% + Zinc 1% High-Strength Blemish Formula",
            activeConcentration = "10% Niacinamide + 1% Zinc PCA",
            subtitle = "Global clinical benchmark for rapid sebum reduction and pore congestion control.",
            priceInRupees = 600,
            volume = "30 ml",
            rating = 4.8f,
            reviewCount = "19.1k reviews",
            tags = listOf("10% B3 + 1% Zinc", "Sebum Control", "Oil-Free"),
            benefits = listOf(
                "Reduces facial shine and visible pore congestion within 7–14 days",
                "Supports epidermal barrier function",
                "Free of alcohol, silicone, and oil"
            ),
            ingredients = listOf("Aqua", "Niacinamide (10%)", "Pentylene Glycol", "Zinc PCA (1%)", "Dimethyl Isosorbide", "Tamarindus Indica Seed Gum"),
            howToUse = "Apply 2–3 drops (do not overuse to avoid foaming) across entire face morning and evening before moisturizer.",
            clusters = listOf("oily_pores", "comedonal_acne"),
            imageUrl = IMG_SERUM
        ),
        createProduct(
            id = "ind_serum_cosrx_snail",
            category = "Serum",
            brand = "COSRX",
            name = "Advanced Snail 96 Mucin Power Essence",
            activeConcentration = "96.3% Snail Secretion Filtrate + Sodium Hyaluronate + Panthenol",
            subtitle = "Intensive barrier healer for dehydrated skin, retinoid peeling, and fresh post-acne marks.",
            priceInRupees = 1450,
            volume = "100 ml",
            rating = 4.9f,
            reviewCount = "28.4k reviews",
            tags = listOf("96% Mucin Repair", "Heals Peeling", "Deep Hydration"),
            benefits = listOf(
                "Accelerates wound healing after a pimple flattens so scarring is minimized",
                "Instantly relieves flaky, tight skin caused by Benzoyl Peroxide or Adapalene",
                "Lasts 4–5 months per 100ml bottle"
            ),
            ingredients = listOf("Snail Secretion Filtrate (96.3%)", "Betaine", "Butylene Glycol", "Panthenol", "Arginine", "Allantoin", "Sodium Hyaluronate"),
            howToUse = "Pat 2 pumps onto damp skin immediately after cleansing to lock in deep hydration.",
            clusters = listOf("redness_barrier", "dry_peeling", "pih_dark_spots"),
            imageUrl = IMG_SERUM
        ),

        // =========================================================================
        // TONERS & PATCHES
        // =========================================================================
        createProduct(
            id = "rec_toner_1",
            category = "Toner",
            brand = "Minimalist",
            name = "PHA 3% + Biotic Alcohol-Free Pore Tightening Toner",
            activeConcentration = "3% Gluconolactone (PHA) + Prebiotics + Niacinamide",
            subtitle = "Ultra-gentle large-molecule PHA toner that hydrates while keeping pores clear.",
            priceInRupees = 399,
            volume = "150 ml",
            rating = 4.8f,
            reviewCount = "11.2k reviews",
            tags = listOf("3% PHA Humectant", "Alcohol Free", "Pore Refining"),
            benefits = listOf(
                "PHA (Gluconolactone) gently sweeps dead surface cells while acting as a water-magnet humectant",
                "Balances skin pH after washing with hard Indian tap water",
                "Safe for sensitive skin that stings with AHA/Glycolic toners"
            ),
            ingredients = listOf("Aqua", "Gluconolactone (3%)", "Propanediol", "Niacinamide", "Bifida Ferment Lysate", "Salicylic Acid (0.5%)", "Panthenol"),
            howToUse = "Pour 4–5 drops into clean palms and press gently onto face after cleansing.",
            clusters = listOf("oily_pores", "comedonal_acne", "redness_barrier"),
            imageUrl = IMG_TONER
        ),
        createProduct(
            id = "ind_toner_onething_cica",
            category = "Toner",
            brand = "One Thing",
            name = "Centella Asiatica Extract 95% Soothing Toner",
            activeConcentration = "95% Pure Centella Asiatica Extract",
            subtitle = "Single-ingredient Korean Cica extract that rapidly calms angry red breakouts and heat flush.",
            priceInRupees = 850,
            volume = "150 ml",
            rating = 4.8f,
            reviewCount = "4.7k reviews",
            tags = listOf("95% Pure Cica", "Fungal Acne Safe", "Calms Redness"),
            benefits = listOf(
                "Minimalist 3-ingredient formula eliminates every possible pore-clogging trigger",
                "Cools down inflamed red papules and Indian summer heat rash",
                "100% Malassezia (fungal acne) safe"
            ),
            ingredients = listOf("Centella Asiatica Extract (95%)", "Butylene Glycol", "1,2-Hexanediol"),
            howToUse = "Pat onto damp skin with palms, or soak a pad for 5 minutes over red inflamed cheek zones.",
            clusters = listOf("redness_barrier", "fungal_folliculitis", "inflammatory_acne"),
            imageUrl = IMG_TONER
        ),
        createProduct(
            id = "ind_toner_plum_greentea",
            category = "Toner",
            brand = "Plum",
            name = "Green Tea Alcohol-Free Toner for Oily Skin",
            activeConcentration = "Organic Green Tea + Glycolic Acid + Glycerin",
            subtitle = "Antioxidant green tea polyphenol toner to cut midday T-zone grease.",
            priceInRupees = 390,
            volume = "200 ml",
            rating = 4.7f,
            reviewCount = "17.5k reviews",
            tags = listOf("Green Tea EGCG", "Alcohol Free", "Oily T-Zone"),
            benefits = listOf(
                "Green tea polyphenols (EGCG) naturally downregulate excess sebum oxidation",
                "Refreshes humid/sweaty skin without drying alcohol",
                "Prepares oily skin for lightweight serums"
            ),
            ingredients = listOf("Aqua", "Camellia Sinensis (Green Tea) Leaf Extract", "Glycerin", "Glycolic Acid", "Ethylhexylglycerin"),
            howToUse = "Dab onto freshly washed skin morning and evening.",
            clusters = listOf("oily_pores", "comedonal_acne"),
            imageUrl = IMG_TONER
        ),
                createProduct(
            id = "ind_toner_bioderma",
            category = "Toner",
            brand = "Bioderma",
            name = "Sensibio Tonique Soothing Moisturizing Lotion",
            activeConcentration = "Allantoin + Cucumber Extract + DAF Complex",
            subtitle = "Dermatological soothing tonic for ultra-sensitive, redness-prone, or over-exfoliated skin.",
            priceInRupees = 899,
            volume = "250 ml",
            rating = 4.9f,
            reviewCount = "2.9k reviews",
            tags = listOf("Allantoin + DAF", "Zero Acids", "Barrier Calm"),
            benefits = listOf(
                "Instantly decongests and cools stinging, tight, or over-treated skin",
                "Zero exfoliating acids—100% safe alongside prescription retinoids",
                "Boosts absorption of barrier moisturizers"
            ),
            ingredients = listOf("Aqua", "Glycerin", "Xylitol", "Polysorbate 20", "Mannitol", "Rhamnose", "Allantoin", "Cucumis Sativus Fruit Extract"),
            howToUse = "Pat gently onto clean face and neck with fingertips before moisturizer.",
            clusters = listOf("redness_barrier", "dry_peeling"),
            isRxOrPharmacy = true,
            imageUrl = IMG_TONER
        ),
        createProduct(
            id = "ind_toner_tonymoly",
            category = "Toner",
            brand = "TONYMOLY",
            name = "Wonder Ceramide Mochi Toner (5000ppb Ceramide)",
            activeConcentration = "Ceramide NP + Panthenol + Centella Asiatica + Hyaluronic Acid",
            subtitle = "Milky ceramide-drenched hydration bomb for dehydrated barriers and retinoid users.",
            priceInRupees = 1250,
            volume = "500 ml",
            rating = 4.9f,
            reviewCount = "8.8k reviews",
            tags = listOf("Ceramide NP", "Panthenol + Cica", "Giant 500ml"),
            benefits = listOf(
                "Rebuilds compromised moisture barriers with liquid Ceramide NP and Vitamin B5",
                "Eliminates dry patches so makeup or sunscreen sits smoothly",
                "Massive 500ml bottle lasts 6+ months"
            ),
            ingredients = listOf("Aqua", "Dipropylene Glycol", "Glycerin", "Pentaerythrityl Tetraethylhexanoate", "Ceramide NP", "Panthenol", "Centella Asiatica Extract"),
            howToUse = "Pat 1–2 layers into damp skin with hands whenever skin feels tight or dehydrated.",
            clusters = listOf("dry_peeling", "redness_barrier"),
            imageUrl = IMG_TONER
        ),
        createProduct(
            id = "ind_patch_cosrx",
            category = "Toner",
            brand = "COSRX",
            name = "Acne Pimple Master Hydrocolloid Patch (24 Patches)",
            activeConcentration = "100% Medical-Grade Hydrocolloid Wound Dressing",
            subtitle = "Overnight emergency spot patch that absorbs pus and stops finger-picking scars.",
            priceInRupees = 299,
            volume = "24 Patches",
            rating = 4.9f,
            reviewCount = "34.2k reviews",
            tags = listOf("48h Spot Rescue", "Prevents Picking", "Absorbs Exudate"),
            benefits = listOf(
                "Flattens mature whiteheads overnight by drawing out fluid in a sterile moist environment",
                "Creates a physical shield so you cannot pick or pop the pimple (reduces PIH dark marks by 70%)",
                "Includes 3 patch sizes (7mm, 10mm, 12mm)"
            ),
            ingredients = listOf("Cellulose Gum", "Styrene Isoprene Styrene Block Copolymer", "Polyisobutylene", "Petroleum Resin"),
            howToUse = "Stick a patch onto a clean, completely dry whitehead BEFORE applying serums or moisturizers. Leave on for 8 hours until patch turns white.",
            clusters = listOf("inflammatory_acne", "pih_dark_spots", "hormonal_jawline"),
            isRxOrPharmacy = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_patch_dermaco",
            category = "Toner",
            brand = "The Derma Co",
            name = "Salicylic Acid + Hydrocolloid Micro-Spot Patches (36 Dots)",
            activeConcentration = "Hydrocolloid + 0.5% Salicylic Acid + Tea Tree + Cica",
            subtitle = "Medicated translucent spot patches for early-stage red bumps and active pimples.",
            priceInRupees = 299,
            volume = "36 Patches",
            rating = 4.8f,
            reviewCount = "7.4k reviews",
            tags = listOf("BHA + Hydrocolloid", "36 Translucent Dots", "Day/Night Wear"),
            benefits = listOf(
                "Salicylic acid and Cica calm early red bumps before they turn into large pustules",
                "Ultra-thin beveled edges blend invisibly on Indian skin tones during the day",
                "Protects blemishes from dust and phone-screen bacteria"
            ),
            ingredients = listOf("Hydrocolloid", "Salicylic Acid", "Centella Asiatica", "Melaleuca Alternifolia (Tea Tree)"),
            howToUse = "Apply on clean dry blemish for 6–8 hours. Replace when patch turns opaque.",
            clusters = listOf("inflammatory_acne", "comedonal_acne"),
            imageUrl = IMG_PHARMACY
        ),

        // =========================================================================
        // MOISTURIZERS
        // =========================================================================
        createProduct(
            id = "ind_moist_acrofy",
            category = "Moisturizer",
            brand = "Intas Pharma",
            name = "Acrofy Acne Lotion (Niacinamide + Sebum Regulating)",
            activeConcentration = "4% Niacinamide + Pentavitin + Sebustop",
            subtitle = "Indian dermatologist-prescribed matte lotion built specifically for oily acne-prone skin.",
            priceInRupees = 495,
            volume = "80 ml",
            rating = 4.9f,
            reviewCount = "5.6k reviews",
            tags = listOf("Indian Pharmacy", "4% Niacinamide", "Zero Grease"),
            benefits = listOf(
                "Hydrates acne-treated skin for 72 hours (Pentavitin) with zero oily shine",
                "Prevents retinoid/BPO flaking without clogging a single pore",
                "Contains Niacinamide to calm redness while moisturizing"
            ),
            ingredients = listOf("Aqua", "Niacinamide", "Saccharide Isomerate (Pentavitin)", "Garcinia Mangostana Peel Extract", "Zinc Gluconate"),
            howToUse = "Apply a nickel-sized amount morning and night over entire face.",
            clusters = listOf("inflammatory_acne", "oily_pores", "comedonal_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_MOISTURIZER
        ),
        createProduct(
            id = "ind_moist_excela",
            category = "Moisturizer",
            brand = "Cipla",
            name = "Excela Moisturizer for Oily & Acne-Prone Skin",
            activeConcentration = "Enantia Chlorantha Bark + Oleanolic Acid + Niacinamide + Ceramides",
            subtitle = "Cipla's famous non-comedogenic pharmacy moisturizer that shrinks pore shine and repairs barrier.",
            priceInRupees = 555,
            volume = "50 g",
            rating = 4.8f,
            reviewCount = "9.1k reviews",
            tags = listOf("Cipla Pharmacy", "Enantia + Ceramides", "Matte Finish"),
            benefits = listOf(
                "Oleanolic acid and Enantia Chlorantha clinically reduce sebum flow and pore size",
                "Ceramides + Allantoin repair the skin barrier during acne therapy",
                "Absorbs in 10 seconds even in humid Indian weather"
            ),
            ingredients = listOf("Purified Water", "Niacinamide", "Butylene Glycol", "Enantia Chlorantha Bark Extract", "Oleanolic Acid", "Ceramide Complex", "Zinc PCA"),
            howToUse = "Pump 1–2 doses and smooth over face morning and evening.",
            clusters = listOf("oily_pores", "inflammatory_acne", "comedonal_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_MOISTURIZER
        ),
        createProduct(
            id = "ind_moist_acneoc",
            category = "Moisturizer",
            brand = "Ipca Labs",
            name = "Acne-OC Sebum Regulating Moisturizer",
            activeConcentration = "Phytosphingosine + Zinc + Fluidipure 8G + Prodizia",
            subtitle = "Ultralight oil-control pharmacy gel-cream that restores microbiome balance.",
            priceInRupees = 560,
            volume = "75 g",
            rating = 4.9f,
            reviewCount = "6.4k reviews",
            tags = listOf("Ipca Pharmacy", "Phytosphingosine", "Microbiome Safe"),
            benefits = listOf(
                "Phytosphingosine inhibits acne bacteria and strengthens natural ceramides",
                "Fluidipure 8G restores healthy acidic skin pH and controls scalp/forehead oil",
                "Zero comedogenicity—safe for fungal and bacterial acne"
            ),
            ingredients = listOf("Aqua", "Capryloyl Glycine (Fluidipure 8G)", "Salicyloyl Phytosphingosine", "Albizia Julibrissin Bark Extract", "Zinc PCA"),
            howToUse = "Apply evenly across face twice daily after cleansing or serums.",
            clusters = listOf("oily_pores", "fungal_folliculitis", "inflammatory_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_MOISTURIZER
        ),
                createProduct(
            id = "ind_moist_physiogel",
            category = "Moisturizer",
            brand = "Physiogel",
            name = "Hypoallergenic Calming Relief A.I. Lotion (PEA Complex)",
            activeConcentration = "BioMimic Lipids + Palmitoylethanolamide (PEA) + Squalane",
            subtitle = "Hospital-grade barrier rescue lotion for red, stinging, peeling, or damaged skin.",
            priceInRupees = 685,
            volume = "100 ml",
            rating = 4.9f,
            reviewCount = "7.7k reviews",
            tags = listOf("PEA Anti-Redness", "BioMimic Lipids", "Peeling Rescue"),
            benefits = listOf(
                "PEA (Palmitoylethanolamide) clinically shuts down skin itching, burning, and redness",
                "BioMimic lamellar lipids mimic human stratum corneum structure to seal micro-cracks",
                "Number-1 rescue moisturizer if your skin is peeling from retinoids or acids"
            ),
            ingredients = listOf("Aqua", "Caprylic/Capric Triglyceride", "Glycerin", "Pentylene Glycol", "Palmitamide MEA (PEA)", "Hydrogenated Lecithin", "Squalane", "Ceramide NP"),
            howToUse = "Apply a thin layer over irritated/peeling zones morning and night.",
            clusters = listOf("redness_barrier", "dry_peeling"),
            isRxOrPharmacy = true,
            imageUrl = IMG_MOISTURIZER
        ),
        createProduct(
            id = "rec_moisturizer_1",
            category = "Moisturizer",
            brand = "Minimalist",
            name = "Vitamin B5 10% Oil-Free Moisturizer with Zinc & Copper",
            activeConcentration = "10% Panthenol (Vit B5) + Betaine + Zinc/Copper/Magnesium",
            subtitle = "100% oil-free, silicone-free transparent gel moisturizer for acne and humid climates.",
            priceInRupees = 349,
            volume = "50 g",
            rating = 4.8f,
            reviewCount = "20.4k reviews",
            tags = listOf("10% Vitamin B5", "100% Oil-Free", "Fungal Acne Safe"),
            benefits = listOf(
                "High-dose 10% Panthenol heals compromised barriers without heavy fatty alcohols or oils",
                "Completely safe for Malassezia (fungal) forehead bumps and oily acne skin",
                "Copper and Zinc minerals support epidermal tissue repair"
            ),
            ingredients = listOf("Aqua", "Panthenol (10%)", "Cyclopentasiloxane", "Betaine", "Zinc Gluconate", "Magnesium Aspartate", "Copper Gluconate", "Sodium Hyaluronate"),
            howToUse = "Smooth a nickel-sized amount over damp skin morning and night.",
            clusters = listOf("oily_pores", "fungal_folliculitis", "inflammatory_acne", "redness_barrier"),
            imageUrl = IMG_MOISTURIZER
        ),
                createProduct(
            id = "ind_moist_cerave",
            category = "Moisturizer",
            brand = "CeraVe",
            name = "Moisturising Lotion (3 Essential Ceramides + MVE Tech)",
            activeConcentration = "Ceramides NP, AP, EOP + Hyaluronic Acid + MVE 24h Delivery",
            subtitle = "Lightweight oil-free ceramide lotion that buffers night retinoids without heaviness.",
            priceInRupees = 560,
            volume = "88 ml",
            rating = 4.9f,
            reviewCount = "16.8k reviews",
            tags = listOf("3 Ceramides", "MVE 24h Release", "Retinoid Buffer"),
            benefits = listOf(
                "MVE technology releases ceramides and hyaluronic acid steadily over 24 hours",
                "Perfect moisturizer for the 'Sandwich Method' with Adapalene or Azelaic Acid",
                "Fragrance-free and non-comedogenic"
            ),
            ingredients = listOf("Aqua", "Glycerin", "Caprylic/Capric Triglyceride", "Cetearyl Alcohol", "Ceramide NP", "Ceramide AP", "Ceramide EOP", "Cholesterol", "Sodium Hyaluronate"),
            howToUse = "Apply liberally to face and neck morning and evening.",
            clusters = listOf("redness_barrier", "dry_peeling", "comedonal_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_MOISTURIZER
        ),
        createProduct(
            id = "ind_moist_bioderma_hydra",
            category = "Moisturizer",
            brand = "Bioderma",
            name = "Sebium Hydra Moisturising Compensating Care",
            activeConcentration = "Enoxolone + Allantoin + Ceramides + Fluidactiv Patent",
            subtitle = "Specifically engineered for acne patients experiencing dryness/flaking from medical treatments.",
            priceInRupees = 699,
            volume = "40 ml",
            rating = 4.9f,
            reviewCount = "3.8k reviews",
            tags = listOf("Anti-Flaking Care", "Fluidactiv Patent", "Acne-Safe"),
            benefits = listOf(
                "Fluidactiv patent biologically keeps sebum fluid so pores cannot clog even while deeply moisturizing",
                "Enoxolone and Allantoin immediately stop redness and peeling caused by Benzac or Adaferin",
                "Prescribed worldwide alongside oral or topical acne therapy"
            ),
            ingredients = listOf("Aqua", "Glycerin", "Mineral Oil (Purified Non-Comedogenic Pharma Grade)", "Ceramide 3", "Allantoin", "Glycyrrhetinic Acid (Enoxolone)", "Ginkgo Biloba"),
            howToUse = "Apply morning and/or evening after cleansing or over your night treatment.",
            clusters = listOf("dry_peeling", "redness_barrier", "inflammatory_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_MOISTURIZER
        ),
        createProduct(
            id = "ind_moist_reequil",
            category = "Moisturizer",
            brand = "Re'equil",
            name = "Ceramide & Hyaluronic Acid Barrier Repair Cream",
            activeConcentration = "Phytoceramides + Hyaluronic Acid + Mango Seed Butter",
            subtitle = "Rich, comforting barrier repair cream for dry skin types or winter barrier damage.",
            priceInRupees = 395,
            volume = "100 g",
            rating = 4.8f,
            reviewCount = "12.1k reviews",
            tags = listOf("Phytoceramides", "Dry Skin Barrier", "Budget Value"),
            benefits = listOf(
                "Restores depleted lipid mortar in dry, flaky, or tight skin",
                "Clinically tested non-comedogenic for normal-to-dry skin types",
                "High-value 100g tube"
            ),
            ingredients = listOf("Aqua", "Caprylic/Capric Triglyceride", "Glycerin", "Phospholipids", "Sphingolipids (Ceramides)", "Sodium Hyaluronate", "Tocopherol"),
            howToUse = "Apply a pea-to-nickel amount on damp skin after washing.",
            clusters = listOf("dry_peeling", "redness_barrier"),
            imageUrl = IMG_MOISTURIZER
        ),

        // =========================================================================
        // SUNSCREENS
        // =========================================================================
        createProduct(
            id = "ind_spf_acneuv",
            category = "Sunscreen",
            brand = "Ipca Labs",
            name = "Acne-UV Gel SPF 50 PA+++ (Dermatologist #1 Acne Sunscreen)",
            activeConcentration = "Broad-Spectrum UVA/UVB Filters + Oil-Free Silicone Elastomer",
            subtitle = "India's #1 dermatologist-prescribed non-comedogenic matte gel sunscreen for acne skin.",
            priceInRupees = 875,
            volume = "50 g",
            rating = 4.9f,
            reviewCount = "15.8k reviews",
            tags = listOf("Ipca Pharmacy #1", "SPF 50 PA+++", "Water & Sweat Resistant"),
            benefits = listOf(
                "100% oil-free anhydrous gel that never triggers sweat breakouts or clogged pores",
                "Blocks UV rays from turning red pimples into permanent brown PIH marks",
                "Silky primer-like matte finish with zero white cast on Indian skin"
            ),
            ingredients = listOf("Cyclopentasiloxane", "Dimethicone Crosspolymer", "Octyl Methoxycinnamate", "Diethylamino Hydroxybenzoyl Hexyl Benzoate", "Bis-Ethylhexyloxyphenol Methoxyphenyl Triazine", "Zinc Oxide"),
            howToUse = "2-FINGER RULE: Apply 2 finger-lengths across face and neck 15 minutes before sun exposure every morning.",
            clusters = listOf("inflammatory_acne", "comedonal_acne", "pih_dark_spots", "oily_pores"),
            isRxOrPharmacy = true,
            imageUrl = IMG_SUNSCREEN
        ),
        createProduct(
            id = "ind_spf_uvdoux",
            category = "Sunscreen",
            brand = "Brinton Pharma",
            name = "UV Doux Silicone Sunscreen Gel SPF 50 PA+++",
            activeConcentration = "Micronized Zinc + Titanium + Tinosorb S + Bemotrizinol",
            subtitle = "Sweat-proof pharmacy matte gel sunscreen ideal for humid Indian summers and oily T-zones.",
            priceInRupees = 699,
            volume = "50 g",
            rating = 4.9f,
            reviewCount = "23.4k reviews",
            tags = listOf("Brinton Pharmacy", "Sweat-Proof Matte", "Zero Comedogenic"),
            benefits = listOf(
                "Forms a breathable oil-controlling shield that stays intact in 40°C Indian heat",
                "Prevents melasma and post-acne dark spots from darkening",
                "Clinically proven non-comedogenic"
            ),
            ingredients = listOf("Cyclopentasiloxane", "Dimethicone Crosspolymer", "Octinoxate", "Zinc Oxide", "Titanium Dioxide", "Bemotrizinol (Tinosorb S)", "Tocopheryl Acetate"),
            howToUse = "Apply 2 finger-lengths 15 minutes before stepping outdoors. Reapply every 3–4 hours if in direct sun.",
            clusters = listOf("oily_pores", "pih_dark_spots", "inflammatory_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_SUNSCREEN
        ),
                createProduct(
            id = "ind_spf_photostable",
            category = "Sunscreen",
            brand = "Bello / Sun Pharma",
            name = "Photostable Gold Matte Finish Sunscreen Gel SPF 55 PA+++",
            activeConcentration = "Photostable UVA/UVB Complex + Antioxidants (SPF 55)",
            subtitle = "High-protection SPF 55 pharmacy matte gel prescribed for melasma, PIH, and retinoid users.",
            priceInRupees = 835,
            volume = "50 g",
            rating = 4.9f,
            reviewCount = "8.7k reviews",
            tags = listOf("SPF 55 PA+++", "Melasma & PIH Shield", "Photostable"),
            benefits = listOf(
                "Does not degrade under intense Indian UV Index 9–11 sunlight",
                "Essential companion when using Aziderm, Kojivit, Demelan, or Adaferin",
                "Featherlight matte finish"
            ),
            ingredients = listOf("Uvinul A Plus", "Tinosorb M", "Octinoxate", "Titanium Dioxide", "Cyclopentasiloxane", "Vitamin E"),
            howToUse = "Apply generously across face, ears, and neck every morning as the final step of your routine.",
            clusters = listOf("pih_dark_spots", "hormonal_jawline"),
            isRxOrPharmacy = true,
            imageUrl = IMG_SUNSCREEN
        ),
        createProduct(
            id = "ind_spf_blynds",
            category = "Sunscreen",
            brand = "Intas Pharma",
            name = "Blynds Emulgel SPF 40+ PA+++ (Sensitive & Fungal-Safe)",
            activeConcentration = "Tinosorb M + Tinosorb S + Uvinul T 150 (New-Gen Filters)",
            subtitle = "Lightweight pharmacy emulgel with zero heavy silicones—loved by sensitive & fungal-acne skin.",
            priceInRupees = 480,
            volume = "50 g",
            rating = 4.9f,
            reviewCount = "7.2k reviews",
            tags = listOf("Intas Pharmacy", "No Heavy Silicones", "Budget Pharma Gem"),
            benefits = listOf(
                "Uses modern European photostable UV filters (Tinosorb M & S) at an affordable pharmacy price",
                "Water-light emulgel texture washes off easily without double cleansing",
                "Ideal if silicone-heavy sunscreens feel suffocating on your skin"
            ),
            ingredients = listOf("Aqua", "Methylene Bis-Benzotriazolyl Tetramethylbutylphenol (Tinosorb M)", "Bis-Ethylhexyloxyphenol Methoxyphenyl Triazine (Tinosorb S)", "Ethylhexyl Triazone"),
            howToUse = "Apply 2 finger-lengths every morning across face and neck.",
            clusters = listOf("fungal_folliculitis", "redness_barrier", "comedonal_acne"),
            isRxOrPharmacy = true,
            imageUrl = IMG_SUNSCREEN
        ),
        createProduct(
            id = "ind_spf_lashield",
            category = "Sunscreen",
            brand = "Glenmark",
            name = "La Shield Fisico Matte Sunscreen Gel SPF 50 PA+++",
            activeConcentration = "100% Mineral Micronized Zinc Oxide (25%) + Titanium Dioxide",
            subtitle = "100% physical mineral pharmacy sunscreen for ultra-sensitive, rosacea, or pregnant users.",
            priceInRupees = 720,
            volume = "50 g",
            rating = 4.8f,
            reviewCount = "9.6k reviews",
            tags = listOf("100% Mineral Zinc", "Zero Chemical Filters", "Calms Redness"),
            benefits = listOf(
                "25% Micronized Zinc Oxide physically reflects UV rays while soothing skin inflammation",
                "Zero chemical UV filters—never stings eyes or triggers heat flushing",
                "Safe for reactive barriers and post-procedure skin"
            ),
            ingredients = listOf("Zinc Oxide (Micronized)", "Titanium Dioxide", "Cyclopentasiloxane", "Dimethicone Crosspolymer", "Tocopheryl Acetate"),
            howToUse = "Warm 2 finger-lengths between fingertips and press evenly onto face 15 minutes before sun.",
            clusters = listOf("redness_barrier", "dry_peeling"),
            isRxOrPharmacy = true,
            imageUrl = IMG_SUNSCREEN
        ),
                createProduct(
            id = "rec_sunscreen_1",
            category = "Sunscreen",
            brand = "Re'equil",
            name = "Ultra Matte Dry Touch Sunscreen Gel SPF 50 PA++++",
            activeConcentration = "PA++++ UVA/UVB Filters + Zinc Oxide + Physavie",
            subtitle = "PA++++ maximum UVA protection with a velvet dry-touch finish and Infrared heat shield.",
            priceInRupees = 645,
            volume = "50 g",
            rating = 4.9f,
            reviewCount = "19.5k reviews",
            tags = listOf("SPF 50 PA++++", "IR Heat Shield", "Velvet Matte"),
            benefits = listOf(
                "Highest PA++++ rating blocks deep UVA rays responsible for persistent brown acne marks",
                "Physavie thermal active protects collagen from Indian summer heat (Infrared)",
                "Water-resistant and non-comedogenic"
            ),
            ingredients = listOf("Octocrylene", "Uvinul A Plus", "Tinosorb S", "Zinc Oxide", "Titanium Dioxide", "Physalis Angulata Extract (Physavie)"),
            howToUse = "Apply 2 finger-lengths across face and neck every morning.",
            clusters = listOf("oily_pores", "pih_dark_spots", "inflammatory_acne"),
            imageUrl = IMG_SUNSCREEN
        ),
        createProduct(
            id = "ind_spf_min_spf50",
            category = "Sunscreen",
            brand = "Minimalist",
            name = "SPF 50 PA++++ Multi-Vitamin Sunscreen (Niacinamide + B5)",
            activeConcentration = "Tinosorb M + Uvinul T150 + Avobenzone + Niacinamide + Vit B5/E/F",
            subtitle = "Moisturizing yet lightweight cream sunscreen with 4 modern UV filters and Niacinamide.",
            priceInRupees = 399,
            volume = "50 g",
            rating = 4.8f,
            reviewCount = "27.1k reviews",
            tags = listOf("4 UV Filters", "Niacinamide + B5", "Independently Tested"),
            benefits = listOf(
                "Doubles as your morning moisturizer and SPF 50 PA++++ shield",
                "Niacinamide and Panthenol calm redness and support the skin barrier in sunlight",
                "Zero white cast after 60 seconds of blending"
            ),
            ingredients = listOf("Aqua", "Uvinul T 150", "Avobenzone", "Octocrylene", "Tinosorb M", "Niacinamide", "Panthenol", "Tocopherol"),
            howToUse = "Apply 2 finger-lengths 15 minutes before sun exposure. Avoid heavy sweating immediately after application.",
            clusters = listOf("pih_dark_spots", "redness_barrier", "dry_peeling"),
            imageUrl = IMG_SUNSCREEN
        ),
        createProduct(
            id = "ind_spf_deconstruct",
            category = "Sunscreen",
            brand = "Deconstruct",
            name = "Gel Sunscreen SPF 55+ PA+++ for Oily Skin",
            activeConcentration = "Benzophenone-3 + Butyl Methoxydibenzoylmethane + OMC (Water-Gel)",
            subtitle = "Featherlight cooling water-gel sunscreen designed for people who hate heavy sunscreen feel.",
            priceInRupees = 349,
            volume = "50 g",
            rating = 4.8f,
            reviewCount = "13.6k reviews",
            tags = listOf("Cooling Water-Gel", "SPF 55+ PA+++", "Zero White Cast"),
            benefits = listOf(
                "Absorbs like a weightless water gel with zero pilling or white residue",
                "Budget-friendly ₹349 price encourages daily 2-finger application",
                "Ideal for humid coastal and metro Indian weather"
            ),
            ingredients = listOf("Aqua", "Ethylhexyl Methoxycinnamate", "Butyl Methoxydibenzoylmethane", "Benzophenone-3", "Phospholipids", "Glycerin"),
            howToUse = "Apply 2 finger-lengths across face and neck every morning.",
            clusters = listOf("oily_pores", "comedonal_acne"),
            imageUrl = IMG_SUNSCREEN
        ),
        createProduct(
            id = "ind_spf_fixderma",
            category = "Sunscreen",
            brand = "Fixderma",
            name = "Shadow Sunscreen SPF 50+ PA+++ Gel for Oily Skin",
            activeConcentration = "Octinoxate + Avobenzone + Micronized Zinc Oxide + Nicotinamide",
            subtitle = "Dermatologist-favorite non-greasy gel sunscreen for highly acne-prone and sweaty skin.",
            priceInRupees = 350,
            volume = "75 g",
            rating = 4.8f,
            reviewCount = "18.9k reviews",
            tags = listOf("Fixderma Pharma", "Oil-Free Gel", "Nicotinamide Infused"),
            benefits = listOf(
                "Zero oil and zero greasy film—absorbed within seconds on acne-prone skin",
                "Infused with Nicotinamide (Vitamin B3) to soothe blemishes during UV exposure",
                "High-value 75g pharmacy tube"
            ),
            ingredients = listOf("Aqua", "Octinoxate", "Avobenzone", "Benzophenone-4", "Zinc Oxide", "Nicotinamide", "Tocopheryl Acetate"),
            howToUse = "Apply generously 15 minutes before sun exposure.",
            clusters = listOf("oily_pores", "inflammatory_acne", "fungal_folliculitis"),
            isRxOrPharmacy = true,
            imageUrl = IMG_SUNSCREEN
        ),

        // =========================================================================
        // TABLETS & SCALP CARE
        // =========================================================================
        createProduct(
            id = "ind_tab_zinconia",
            category = "Tablets & Scalp",
            brand = "Zuventus Pharma",
            name = "Zinconia 50mg Tablet (Elemental Zinc Acetate)",
            activeConcentration = "50mg Elemental Zinc (as Zinc Acetate USP)",
            subtitle = "Clinical oral zinc supplement used in dermatology to calm inflammatory acne and oil production.",
            priceInRupees = 115,
            volume = "10 Tablets",
            rating = 4.9f,
            reviewCount = "6.7k reviews",
            tags = listOf("Oral Tablet • Tata 1mg", "50mg Elemental Zinc", "Anti-Inflammatory"),
            benefits = listOf(
                "Oral Zinc clinically reduces 5-alpha-reductase sebum activity and calms red inflammatory papules",
                "Supports faster wound healing so pimples resolve with less scarring",
                "Safe non-antibiotic internal support for moderate acne (take after a full meal)"
            ),
            ingredients = listOf("Zinc Acetate Dihydrate USP eq. to Elemental Zinc 50 mg"),
            howToUse = "Take 1 tablet daily AFTER Lunch or Dinner with a full glass of water for 4–8 weeks (never take on an empty stomach as zinc can cause mild nausea). Consult physician if taking other minerals.",
            clusters = listOf("inflammatory_acne", "hormonal_jawline", "oily_pores", "oral_support"),
            isRxOrPharmacy = true,
            isOralTablet = true,
            imageUrl = IMG_TABLET
        ),
        createProduct(
            id = "ind_tab_limcee",
            category = "Tablets & Scalp",
            brand = "Abbott",
            name = "Limcee Chewable Vitamin C 500mg Tablet",
            activeConcentration = "Ascorbic Acid + Sodium Ascorbate (500mg Vitamin C)",
            subtitle = "Trusted Indian pharmacy Vitamin C tablet to accelerate collagen repair and fade dark acne marks.",
            priceInRupees = 30,
            volume = "15 Tablets",
            rating = 4.9f,
            reviewCount = "29.4k reviews",
            tags = listOf("Oral Tablet • Tata 1mg", "500mg Vitamin C", "Collagen & PIH Support"),
            benefits = listOf(
                "Provides systemic antioxidant support to reduce oxidative sebum squalene peroxidation",
                "Essential cofactor for dermal collagen synthesis to heal post-acne pitting and PIH",
                "Ultra-affordable ₹30 pharmacy strip on Tata 1mg"
            ),
            ingredients = listOf("Ascorbic Acid IP 100 mg", "Sodium Ascorbate IP 450 mg (eq. to 400 mg Ascorbic Acid)"),
            howToUse = "Chew 1 tablet daily after breakfast. Drink plenty of water throughout the day.",
            clusters = listOf("pih_dark_spots", "oral_support", "redness_barrier"),
            isRxOrPharmacy = true,
            isOralTablet = true,
            imageUrl = IMG_TABLET
        ),
                createProduct(
            id = "ind_tab_becozym",
            category = "Tablets & Scalp",
            brand = "Bayer",
            name = "Becozym C Forte (Vitamin B-Complex + Biotin + Vitamin C)",
            activeConcentration = "Vitamins B1, B2, B3 (Nicotinamide), B5 (Calcium Pantothenate), B6, Biotin + Vit C",
            subtitle = "Oral B-Complex + Nicotinamide + Pantothenate tablet for skin barrier resilience and hair strength.",
            priceInRupees = 45,
            volume = "15 Tablets",
            rating = 4.9f,
            reviewCount = "14.1k reviews",
            tags = listOf("Oral Tablet • Tata 1mg", "B3 + B5 + Biotin", "Skin & Hair Axis"),
            benefits = listOf(
                "Nicotinamide (B3) and Calcium Pantothenate (B5) support epidermal lipid synthesis from within",
                "Strengthens hair follicles and prevents stress-induced telogen hair shedding",
                "Note: Contains physiological 100mcg Biotin (avoids megadose 10,000mcg biotin which can trigger acne!)"
            ),
            ingredients = listOf("Thiamine", "Riboflavin", "Nicotinamide (50mg)", "Calcium Pantothenate (25mg)", "Pyridoxine", "Biotin (100mcg)", "Ascorbic Acid"),
            howToUse = "Take 1 tablet daily after breakfast with water.",
            clusters = listOf("redness_barrier", "dry_peeling", "hair_scalp_dandruff", "oral_support"),
            isRxOrPharmacy = true,
            isOralTablet = true,
            imageUrl = IMG_TABLET
        ),
        createProduct(
            id = "ind_tab_omega3",
            category = "Tablets & Scalp",
            brand = "Tata 1mg / Carbamide Forte",
            name = "Triple Strength Omega-3 EPA/DHA Capsules",
            activeConcentration = "1000mg Omega-3 (EPA 550mg + DHA 350mg)",
            subtitle = "Clinical anti-inflammatory fatty acids shown to reduce inflammatory acne lesions by 42%.",
            priceInRupees = 450,
            volume = "60 Capsules",
            rating = 4.8f,
            reviewCount = "8.3k reviews",
            tags = listOf("Oral Capsule • Tata 1mg", "EPA + DHA", "Lowers IGF-1 Inflammation"),
            benefits = listOf(
                "Clinical trials show EPA/DHA inhibits Leukotriene B4 (LTB4), which drives excess sebum and painful red cysts",
                "Improves dry/dehydrated skin barrier elasticity and scalp hydration",
                "Supports hormonal and diet-triggered acne control"
            ),
            ingredients = listOf("Purified Omega-3 Fatty Acids", "Eicosapentaenoic Acid (EPA)", "Docosahexaenoic Acid (DHA)", "Vitamin E"),
            howToUse = "Take 1 capsule daily with a meal.",
            clusters = listOf("inflammatory_acne", "hormonal_jawline", "dry_peeling", "oral_support"),
            isRxOrPharmacy = true,
            isOralTablet = true,
            imageUrl = IMG_TABLET
        ),
        createProduct(
            id = "ind_tab_inositol",
            category = "Tablets & Scalp",
            brand = "Ipca / Tata 1mg",
            name = "Myo-Inositol + D-Chiro Inositol (40:1) Hormonal Support Tablet",
            activeConcentration = "Myo-Inositol 1000mg + D-Chiro Inositol 25mg + L-Methylfolate + Vit D3",
            subtitle = "Targeted internal support for cyclical/hormonal jawline acne and insulin-driven sebum spikes.",
            priceInRupees = 380,
            volume = "10 Tablets",
            rating = 4.9f,
            reviewCount = "4.5k reviews",
            tags = listOf("Oral Tablet • Tata 1mg", "40:1 Inositol", "Jawline Hormonal Axis"),
            benefits = listOf(
                "Addresses insulin resistance and androgen spikes that cause deep, painful chin/jawline breakouts and facial hair/scalp thinning",
                "Clinical 40:1 physiological ratio of Myo-Inositol to D-Chiro Inositol plus Vitamin D3"
            ),
            ingredients = listOf("Myo-Inositol", "D-Chiro Inositol", "Chromium Picolinate", "L-Methylfolate", "Vitamin D3"),
            howToUse = "Consult your dermatologist or physician if you experience persistent jawline acne or irregular cycles before starting.",
            clusters = listOf("hormonal_jawline", "oral_support"),
            isRxOrPharmacy = true,
            isOralTablet = true,
            imageUrl = IMG_TABLET
        ),
                createProduct(
            id = "ind_scalp_scalpepro",
            category = "Tablets & Scalp",
            brand = "Glenmark",
            name = "Scalpe Pro Anti-Dandruff Shampoo (Climbasole + ZPTO)",
            activeConcentration = "Climbazole + Zinc Pyrithione (ZPTO) + Piroctone Olamine",
            subtitle = "Clears scalp dandruff that sheds onto the forehead and causes 'Fungal Acne' (Malassezia bumps)!",
            priceInRupees = 215,
            volume = "100 ml",
            rating = 4.9f,
            reviewCount = "16.2k reviews",
            tags = listOf("Scalp-Forehead Axis", "Clears Fungal Bumps", "Conditioning Base"),
            benefits = listOf(
                "CRITICAL HAIR-SKIN LINK: 60% of tiny uniform forehead bumps are triggered by Malassezia yeast shedding from scalp dandruff",
                "Eliminates scalp Malassezia yeast without drying out hair shafts",
                "Can also be used as a 2-minute forehead mask 2x/week for stubborn fungal folliculitis"
            ),
            ingredients = listOf("Climbazole", "Zinc Pyrithione (ZPTO)", "Piroctone Olamine", "Conditioning Base"),
            howToUse = "Wash scalp 3 times a week (leave lather on scalp and forehead hairline for 3 minutes before rinsing).",
            clusters = listOf("fungal_folliculitis", "hair_scalp_dandruff", "comedonal_acne"),
            isRxOrPharmacy = true,
            isHairScalpCare = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_scalp_8xkt",
            category = "Tablets & Scalp",
            brand = "Cipla",
            name = "8X-KT Medicated Shampoo (Ketoconazole 2% + ZPTO 1%)",
            activeConcentration = "2% Ketoconazole IP + 1% Zinc Pyrithione (ZPTO)",
            subtitle = "Clinical antifungal pharmacy shampoo for heavy dandruff, seborrheic dermatitis, and forehead folliculitis.",
            priceInRupees = 410,
            volume = "60 ml",
            rating = 4.9f,
            reviewCount = "7.8k reviews",
            tags = listOf("2% Ketoconazole", "Cipla Pharmacy", "Seborrheic & Fungal Relief"),
            benefits = listOf(
                "Gold-standard 2% Ketoconazole rapidly eradicates Malassezia furfur yeast on scalp, eyebrows, and forehead",
                "Stops scalp flaking, itching, and dandruff-induced hair fall",
                "Clears itchy sweat-triggered forehead/back bumps within 2 weeks"
            ),
            ingredients = listOf("Ketoconazole IP (2% w/v)", "Zinc Pyrithione (1% w/v)", "Shampoo Base"),
            howToUse = "Use twice weekly. Massage into wet scalp (and lightly along forehead hairline if bumps itch), leave for 4 minutes, then rinse thoroughly.",
            clusters = listOf("fungal_folliculitis", "hair_scalp_dandruff"),
            isRxOrPharmacy = true,
            isHairScalpCare = true,
            imageUrl = IMG_PHARMACY
        ),
        createProduct(
            id = "ind_scalp_bontress",
            category = "Tablets & Scalp",
            brand = "Glenmark",
            name = "Bontress Pro+ Scalp Serum (Redensyl + Procapil + Capixyl)",
            activeConcentration = "3% Redensyl + 3% Procapil + 2.5% Capixyl + Anagain",
            subtitle = "Water-based non-oily peptide hair serum that strengthens hair without causing forehead acne.",
            priceInRupees = 1450,
            volume = "60 ml",
            rating = 4.8f,
            reviewCount = "4.9k reviews",
            tags = listOf("Hair-Skin Safe", "Zero Heavy Hair Oil", "Redensyl + Capixyl"),
            benefits = listOf(
                "INDIAN DERM TIP: Heavy coconut/mustard hair oils seep onto the forehead and cause severe pomade acne—this water-based peptide serum replaces hair oil safely!",
                "Targets follicular DHT and stimulates hair stem cells without minoxidil dependency",
                "100% non-comedogenic on forehead and temples"
            ),
            ingredients = listOf("Aqua", "Redensyl", "Procapil", "Capixyl", "Anagain", "Panthenol"),
            howToUse = "Apply 1ml dropper directly onto clean dry scalp at night. Avoid heavy coconut/mineral hair oils if you have forehead or temple acne.",
            clusters = listOf("hair_scalp_dandruff", "fungal_folliculitis", "comedonal_acne"),
            isRxOrPharmacy = true,
            isHairScalpCare = true,
            imageUrl = IMG_SERUM
        )
    )

    /**
     * Builds one catalogue entry and derives its three store search links from brand and name.
     * Two parameters land in fields with other names: howToUse goes to howToUseInstructions,
     * and clusters to clinicalClusters, the field the ranking
     * matches on. rating and reviewCount fall back to 4.8 and "3.2k reviews" only when an entry
     * leaves them out. The three flags default to false, so an entry must set each one it needs.
     * isOralTablet in particular decides whether the tablet boost applies, and isRxOrPharmacy
     * decides the escalation boost.
     */
    private fun createProduct(
        id: String,
        category: String,
        brand: String,
        name: String,
        activeConcentration: String,
        subtitle: String,
        priceInRupees: Int,
        volume: String,
        rating: Float = 4.8f,
        reviewCount: String = "3.2k reviews",
        tags: List<String>,
        benefits: List<String>,
        ingredients: List<String>,
        howToUse: String,
        clusters: List<String>,
        isRxOrPharmacy: Boolean = false,
        isOralTablet: Boolean = false,
        isHairScalpCare: Boolean = false,
        imageUrl: String
    ): RecommendedProduct {
        // Brand and name are joined with a single space and encoded once, and the same encoded
        // text goes into all three search links. Encoding matters because names contain characters
        // that would otherwise break or split a query string. In UTF-8 form encoding a space
        // becomes '+', '%' becomes %25, '+' becomes %2B, '/' becomes %2F and '&' becomes %26. For
        // example, "2% Acid + Zinc" encodes to "2%25+Acid+%2B+Zinc". The id plays no part, so two
        // entries with the same brand and name get identical links.
        val searchQuery = "$brand $name".urlEncode()
        // Every argument is passed by name, so the order of these lines does not matter. Apart
        // from the three links, each value comes straight from a parameter or its default. No
        // trimming, validation or duplicate-id check happens here, so whatever an entry in
        // allProducts supplies is exactly what callers and the ranking will see. Each link is a
        // plain string template that ends with the encoded query.
        return RecommendedProduct(
            id = id,
            category = category,
            name = name,
            subtitle = subtitle,
            priceInRupees = priceInRupees,
            volume = volume,
            rating = rating,
            reviewCount = reviewCount,
            tags = tags,
            benefits = benefits,
            ingredients = ingredients,
            imageUrl = imageUrl,
            brand = brand,
            activeConcentration = activeConcentration,
            isRxOrPharmacy = isRxOrPharmacy,
            isOralTablet = isOralTablet,
            isHairScalpCare = isHairScalpCare,
            tata1mgUrl = "https://www.1mg.com/search/all?name=$searchQuery",
            amazonUrl = "https://www.amazon.in/s?k=$searchQuery",
            flipkartUrl = "https://www.flipkart.com/search?q=$searchQuery",
            clinicalClusters = clusters,
            howToUseInstructions = howToUse
        )
    }

    /**
     * Private extension, used only by createProduct, that turns the brand-and-name text into a
     * query-string value. It returns form encoding, where a space becomes '+' rather than %20, and
     * non-ASCII characters such as the rupee sign become percent-escaped UTF-8 bytes.
     */
    private fun String.urlEncode(): String {
        // The try is an expression, so whichever branch finishes supplies the returned string.
        return try {
            // Every Java platform must support UTF-8, so naming the charset as a string does not
            // fail for that reason. Letters, digits and the characters . - * _ pass through
            // unchanged, a space becomes '+', and every other character becomes %XY escapes of its
            // UTF-8 bytes.
            URLEncoder.encode(this, "UTF-8")
        } catch (e: Exception) {
            // This fallback only swaps spaces for '+'. Characters such as '%', '&' and '+' are
            // left as they are on this path, so a link built from it carries them unescaped.
            this.replace(" ", "+")
        }
    }

    /**
     * Rank products based on the user's scan scores, detected lesions, skin type,
     * age, climate, and follow-up check-in answers.
     */
    fun rankProductsForPatient(
        scan: ScanAnalysisRecord?,
        quiz: SkinIntakeQuizData?,
        followUp: ClinicalFollowUpAnswers? = null
    ): List<Pair<RecommendedProduct, String>> {
        // With no scan, scores is null. That makes the hydration test in needsDryPeelingRepair
        // skip itself, and it makes the acne, dark-spot and pore values take their fixed defaults
        // further down.
        val scores = scan?.skinHealthScores
        // Lesions default to an empty list, so with no scan both region counts below are zero and
        // neither lesion-based trigger (fungal or jawline) can fire.
        val lesions = scan?.detectedLesions ?: emptyList()
        
        // Identify dominant zones
        val foreheadPimples = lesions.count { it.facialRegion == "forehead" }
        // Only lesions whose facialRegion is exactly "chin" count as jawline pimples, just as
        // forehead counts need exactly "forehead". The comparison is case-sensitive, so a region
        // reported as "Chin" or "jawline" adds nothing. For example, regions [forehead, forehead,
        // chin, cheek, forehead, chin] give foreheadPimples = 3 and jawlinePimples = 2. Those
        // counts alone are enough to switch on both the fungal and the jawline needs below.
        val jawlinePimples = lesions.count { it.facialRegion == "chin" }
        
        // Each quiz value falls back when quiz is null or the value read is null. skinType feeds
        // the oil-control test and the fallback reason text. age and climate appear only inside
        // reason strings and never change a weight.
        val skinType = quiz?.skinType ?: "Combination"
        // A different age group changes only the acne reason and the fallback text, never the
        // ranking order.
        val age = quiz?.ageGroup ?: "18–24"
        // climate is printed only inside the oil-control reason, for example "in Humid / Urban
        // weather" when the quiz gives none. It has no effect on any weight.
        val climate = quiz?.climate ?: "Humid / Urban"

        // Score defaults used when no scan is available
        val acneScore = scores?.acne ?: 30
        // Without a scan, these defaults decide several branches at once. acneScore 30 passes the
        // acne test (at least 25) and the tablet test (at least 30). darkSpotsScore 25 passes the
        // dark-spot test (at least 20). poresScore 30 passes the oil test (at least 25). So a
        // patient without a scan still gets the acne, dark-spot and oil boosts, and every
        // oral-tablet entry gets its +25.
        val darkSpotsScore = scores?.darkSpots ?: 25
        // poresScore is read only by needsOilControl and the oil reason text. A scan value of 25
        // or more turns oil control on whatever the skin type; below 25, skinType alone decides.
        val poresScore = scores?.pores ?: 30
        
        // 1. Calculate dynamic clinical weights
        val needsDryPeelingRepair = followUp?.skinFeelsTightOrPeeling == true || 
                                    followUp?.recentCheckInStatus == "dry_peeling" ||
                                    (scores != null && scores.hydration < 60)
                                    
        // Turns on for an explicit dandruff or itchy-forehead answer, an "itchy_dandruff"
        // check-in, or three or more forehead lesions. A null follow-up contributes nothing,
        // because comparing null with true is false. When this need is on, matching entries have
        // their weight set to 95 in the loop below rather than raised by a fixed amount.
        val needsFungalScalpAcneCare = followUp?.hasScalpDandruffOrItchyForehead == true || 
                                       followUp?.recentCheckInStatus == "itchy_dandruff" ||
                                       (foreheadPimples >= 3)
                                       
        // Unlike the other follow-up needs, this one is true unless the answer is explicitly
        // false: a missing follow-up or a null answer both count as yes. Together with the
        // darkSpotsScore test, the dark-spot boost is skipped only when the patient answered no
        // and the score is below 20. For example, an answer of false with a scan dark-spot score
        // of 15 skips it, but the same answer with a score of 20 does not.
        val needsPihMarksFading = followUp?.leavesDarkBrownMarksAfterHealing != false
                                  
        // Either a yes answer or two or more chin lesions is enough. This need feeds two places:
        // the +34 for hormonal_jawline entries, and the tablet condition, which lets oral-tablet
        // entries take their +25 even when both scores are under 30.
        val needsJawlineHormonalCare = followUp?.hasDeepPainfulJawlineBumps == true || jawlinePimples >= 2
        
        // Only an explicit yes enables the beard boost. There is no lesion-based trigger, so
        // without a follow-up, beard_folliculitis entries never receive it.
        val needsBeardFolliculitisCare = followUp?.hasFacialHairOrShavingBumps == true
        
        // Only the exact check-in status "not_improving" escalates. Because recentCheckInStatus is
        // a single value, this status, "dry_peeling" and "itchy_dandruff" exclude one another.
        // Escalation does two things below. It opens the acne branch even when acneScore is under
        // 25. It also adds +20 to every entry marked isRxOrPharmacy inside that branch, whether or
        // not the entry carries an acne cluster.
        val needsStubbornAcneEscalation = followUp?.recentCheckInStatus == "not_improving"
        
        // This is a case-insensitive substring test, so "Oily", "oily" and "Very Oily" all match.
        // With no scan, poresScore is 30, so oil control is always on. With a scan score under 25,
        // it depends on skinType, and the default "Combination" does not match.
        val needsOilControl = poresScore >= 25 || skinType.contains("Oily", ignoreCase = true)

        // 2. Rank the catalogue dynamically
        val rankedProducts = allProducts.map { product ->
            var weight = 50 // Base allocation
            // Reasons are added in the fixed order of the checks below: fungal, barrier, acne,
            // escalation, dark spots, oil, jawline, beard, tablet. Only the first two are shown,
            // so an earlier check's reason wins the summary over a later one, even when the later
            // boost is larger. For example, a tablet matching acne, dark spots, oil and the tablet
            // check shows only the acne and dark-spot reasons. weight and this list are local to
            // each entry, so nothing carries over between entries.
            val matchingReasons = mutableListOf<String>()
            
            // Fungal/Scalp Folliculitis Matches (raised base weight if flagged)
            if ((needsFungalScalpAcneCare || followUp?.recentCheckInStatus == "itchy_dandruff" || foreheadPimples >= 3) &&
                (product.clinicalClusters.contains("fungal_folliculitis") || product.clinicalClusters.contains("hair_scalp_dandruff"))) {
                // This is an assignment, not an addition: it replaces the base 50 with 95, a lift
                // of 45. It works only because it is the first check; if it were moved below any
                // += branch, it would discard boosts already added. An entry tagged with both
                // fungal_folliculitis and hair_scalp_dandruff still gets 95 once.
                weight = 95
                // The count printed is foreheadPimples even when a follow-up answer alone opened
                // this branch, so the text can read "(0 forehead spots)".
                matchingReasons.add("Targets scalp-to-forehead dandruff/fungal bumps ($foreheadPimples forehead spots)")
            }

            // Dry Peeling / Compromised Barrier Matches (Retinoid irritation rescue)
            if (needsDryPeelingRepair) {
                // The two tags are tested as either-or, so an entry carrying both dry_peeling and
                // redness_barrier still gains 42 only once.
                if (product.clinicalClusters.contains("dry_peeling") || product.clinicalClusters.contains("redness_barrier")) {
                    // With the peeling need on, an entry tagged only dry_peeling and
                    // redness_barrier ends at 50 + 42 = 92. No later branch matches its tags,
                    // unless it is an oral tablet and the tablet condition holds.
                    weight += 42
                    // This shows hydration from the scan, or 58 when there is no scan. Without a
                    // scan, the need can only have come from the follow-up answers, so 58 is a
                    // display default rather than a measured value.
                    matchingReasons.add("Repairs tight/peeling skin barrier (Hydration: ${scores?.hydration ?: 58}/100)")
                }
                // If skin is dry/peeling, downweight aggressive retinoid, BPO and BHA actives
                if (listOf("ind_rx_adaferin", "ind_rx_benzac", "ind_serum_dermaco_bha").contains(product.id)) {
                    // The three listed ids lose 20 whenever the peeling need is on, separately
                    // from the +42 test above. None of them carries dry_peeling or
                    // redness_barrier, so for them the net effect is minus 20. Ids are matched
                    // exactly, so renaming one of those entries in allProducts quietly removes its
                    // penalty. For example, an acne-tagged entry from this list ends at 50 − 20 +
                    // 35 = 65 instead of 85. This penalty is the only way a weight can drop below
                    // 50; the lowest possible weight is 30.
                    weight -= 20
                }
            }

            // Stubborn Acne / Inflammatory Breakouts Matches
            if (acneScore >= 25 || needsStubbornAcneEscalation) {
                // Each entry gains 35 only once, even when it carries both acne clusters. The
                // branch opens when acneScore is at least 25, which includes the no-scan default
                // of 30, or when escalation is requested.
                if (product.clinicalClusters.contains("inflammatory_acne") || product.clinicalClusters.contains("comedonal_acne")) {
                    weight += 35
                    // This prints the age group and the acne score actually used, so with no scan
                    // it reads "(30/100)" from the default.
                    matchingReasons.add("Matched to your India cohort ($age) & Acne Score ($acneScore/100)")
                }
                // This sits inside the acne branch, but the outer test also accepts
                // needsStubbornAcneEscalation, so it is reached whenever escalation is on. Any
                // isRxOrPharmacy entry qualifies, including one with no acne cluster. An Rx entry
                // tagged inflammatory_acne therefore gains 35 + 20 = 55 here, while an Rx entry
                // with no acne tag gains only 20.
                if (needsStubbornAcneEscalation && product.isRxOrPharmacy) {
                    weight += 20
                    // One entry can add two reasons in this branch. An escalated Rx acne entry
                    // therefore fills both summary slots from here, unless the fungal or barrier
                    // check already took the first slot, in which case this escalation text is
                    // dropped from the summary.
                    matchingReasons.add("Escalated clinical pharmacy formula for stubborn breakouts")
                }
            }

            // Dark Spot / PIH Target Matches
            if (darkSpotsScore >= 20 || needsPihMarksFading) {
                // With no scan and no follow-up, both triggers are on. Only entries tagged
                // pih_dark_spots gain 32. To close this branch, the answer must be false and the
                // scan's dark-spot score below 20.
                if (product.clinicalClusters.contains("pih_dark_spots")) {
                    // Example with no scan and no follow-up: an entry tagged pih_dark_spots and
                    // oily_pores gets 50 + 32 + 28 = 110. The same entry with an acne tag as well
                    // reaches 50 + 35 + 32 + 28 = 145.
                    weight += 32
                    // The tone score printed is darkSpotsScore, so it reads 25/100 when there is
                    // no scan.
                    matchingReasons.add("Prevents & fades Indian skin PIH dark marks (Tone score: $darkSpotsScore/100)")
                }
            }

            // Oil/Pores Regulation Matches
            if (needsOilControl) {
                // Entries tagged oily_pores gain 28, once per entry.
                if (product.clinicalClusters.contains("oily_pores")) {
                    // Example: a scan with a pores score of 20 and skinType "Combination" leaves
                    // oil control off, so an entry tagged only oily_pores stays at 50.
                    weight += 28
                    // climate is inserted verbatim, so with no quiz the text ends "in Humid /
                    // Urban weather".
                    matchingReasons.add("Controls sebum & unclogs pores ($poresScore/100) in $climate weather")
                }
            }

            // Jawline Hormonal Matches
            if (needsJawlineHormonalCare) {
                // Entries tagged hormonal_jawline gain 34. This holds whether the need came from
                // the follow-up answer or from two or more chin lesions.
                if (product.clinicalClusters.contains("hormonal_jawline")) {
                    // Example: two chin lesions and no follow-up give a hormonal_jawline entry 34
                    // extra. If that entry is an oral tablet, it also gets 25 from the tablet
                    // check below, even with low scan scores.
                    weight += 34
                    matchingReasons.add("Targets deep jawline/chin hormonal breakouts")
                }
            }

            // Shaving/Beard Folliculitis Matches
            if (needsBeardFolliculitisCare) {
                // Entries tagged beard_folliculitis gain 36. That is the largest additive boost
                // after the barrier's 42, so with the shaving answer yes these entries tend to
                // move up sharply.
                if (product.clinicalClusters.contains("beard_folliculitis")) {
                    // Example: with the shaving answer yes and a scan acne score of 40, an entry
                    // tagged inflammatory_acne and beard_folliculitis gets 50 + 35 + 36 = 121. It
                    // gets 32 more if it is also tagged pih_dark_spots and the dark-spot branch is
                    // open.
                    weight += 36
                    matchingReasons.add("Clears facial hair / shaving folliculitis without ingrown irritation")
                }
            }
            
            // Oral tablet boost for high severity or hormonal acne
            if (product.isOralTablet && (acneScore >= 30 || darkSpotsScore >= 30 || needsJawlineHormonalCare)) {
                // This check uses the isOralTablet flag, not the oral_support cluster. Its score
                // threshold is 30, stricter than the 25 and 20 used by the acne and dark-spot
                // branches, but the no-scan acne default of 30 meets it. Example with no scan,
                // quiz or follow-up: an oral tablet tagged inflammatory_acne, hormonal_jawline and
                // oily_pores scores 50 + 35 (acne) + 28 (oil) + 25 (tablet) = 138. Its jawline tag
                // adds nothing because needsJawlineHormonalCare is false.
                weight += 25
                // This reason comes last in check order, so it appears in the summary only when at
                // most one earlier reason was added.
                matchingReasons.add("Internal dermatological tablet support • Direct Tata 1mg link")
            }

            // Summary reason string from the top two matches
            val primaryReasonText = if (matchingReasons.isNotEmpty()) {
                // take(2) keeps the first two reasons in check order. With a single reason the
                // text is that reason alone, with no separator. An entry with no match gets the
                // generic text built from skinType and age instead, which reads "Combination" and
                // "18–24" when there is no quiz.
                matchingReasons.take(2).joinToString(" • ")
            } else {
                "Dermatologist-vetted for $skinType skin ($age • India)"
            }

            // The weight travels alongside each entry only for sorting and is dropped by the final
            // map, so callers never see the score. sortedByDescending is a stable sort, so entries
            // with equal weight keep their order from allProducts.
            Triple(product, primaryReasonText, weight)
        }.sortedByDescending { it.third }
            .map { it.first to it.second }

        // Every catalogue entry is returned and none is filtered out, so the list always has the
        // size of allProducts. Any shortening into a shortlist happens outside this function.
        return rankedProducts
    }

    /**
     * These image constants are declared after allProducts yet can be used there, because const
     * values are compile-time constants inlined at each use. If one were a plain val, it would
     * still be null when allProducts is built, since object properties initialise top to bottom.
     * This one is used by every Cleanser entry.
     */
    private const val IMG_CLEANSER = "https://images.unsplash.com/photo-1556228720-195a672e8a03?auto=format&fit=crop&w=400&q=80"
    /**
     * Used by the pharmacy gels, both spot-patch entries and the two medicated shampoos. Entries
     * are grouped by the category string, not by the image.
     */
    private const val IMG_PHARMACY = "https://images.unsplash.com/photo-1584308666744-24d5c474f2ae?auto=format&fit=crop&w=400&q=80"
    /**
     * Used by every entry flagged isOralTablet, and by no other entry.
     */
    private const val IMG_TABLET = "https://images.unsplash.com/photo-1584308666744-24d5c474f2ae?auto=format&fit=crop&w=400&q=80"
    /**
     * Used by the serums and also by the scalp serum in the tablets-and-scalp group. In that case
     * the image follows the product's form rather than its category.
     */
    private const val IMG_SERUM = "https://images.unsplash.com/photo-1620916566398-39f1143ab7be?auto=format&fit=crop&w=400&q=80"
    /**
     * Used by the liquid toners. The spot patches filed under the same category use the pharmacy
     * image instead.
     */
    private const val IMG_TONER = "https://images.unsplash.com/photo-1608248597359-46132f837330?auto=format&fit=crop&w=400&q=80"
    /**
     * Used by every Moisturizer entry.
     */
    private const val IMG_MOISTURIZER = "https://images.unsplash.com/photo-1535585209827-a15fcdbc4c2d?auto=format&fit=crop&w=400&q=80"
    /**
     * Used by every Sunscreen entry.
     */
    private const val IMG_SUNSCREEN = "https://images.unsplash.com/photo-1598440947619-2c35fc9aa908?auto=format&fit=crop&w=400&q=80"
}
