package com.example.facedoctor.data.clinical

import android.graphics.Bitmap
import com.example.facedoctor.data.model.ItaColorimetryAssessment
import kotlin.math.pow

object ClinicalColorimetryEngine {

    /**
     * Calculates Individual Typology Angle (ITA) from CIE Lab Lightness (L) and b components.
     * ITA = arctan((L* - 50) / b*) * (180 / PI)
     */
    fun calculateIta(l: Float, b: Float): Float {
        val numerator = l - 50f
        // A zero b would divide by zero, so it becomes 0.001; the angle then lands near +90 or -90
        // degrees depending on the sign of L - 50. A small negative b is left as is.
        val denominator = if (b == 0f) 0.001f else b
        // Math.atan returns -π/2..π/2 radians, so ITA stays inside -90..90 degrees. For example,
        // L=65 and b=20 give atan(0.75) ≈ 36.87°.
        val angleRad = Math.atan((numerator / denominator).toDouble()).toFloat()
        return angleRad * 180f / Math.PI.toFloat()
    }

    /**
     * Classifies the skin tone from CIE Lab values and derives the PIH risk level,
     * its explanation, recommended care targets and warnings.
     */
    fun computeAssessment(cieL: Float, cieA: Float, cieB: Float): ItaColorimetryAssessment {
        var ita = calculateIta(cieL, cieB)

        // The first matching branch wins, so the order of these checks matters. Only "Very Light"
        // uses a strict bound; 55 itself is "Light", and 36.87 is "Intermediate".
        val type = when {
            ita > 55f -> "Very Light"
            ita >= 41f -> "Light"
            ita >= 28f -> "Intermediate"
            ita >= 10f -> "Tan"
            ita >= -30f -> "Brown"
            else -> "Dark"
        }

        val (risk, explanation) = when (type) {
            "Very Light", "Light" -> "Low" to "Melanin reactivity is low. Post-blemish marks are predominantly vascular (erythema / redness) rather than melanin hyperpigmentation, resolving relatively quickly."
            "Intermediate" -> "Moderate" to "Melanocytes exhibit moderate reactivity. Inflammatory acne lesions frequently deposit excess melanin into the basal epidermis, creating persistent brown spots lasting 2 to 4 months."
            "Tan" -> "Elevated" to "Elevated melanocyte reactivity (Fitzpatrick IV equivalent). Follicular inflammation strongly triggers tyrosinase enzyme activity, resulting in stubborn Post-Inflammatory Hyperpigmentation (PIH) marks."
            "Brown", "Dark" -> "High" to "High melanin density and reactive melanogenesis (Fitzpatrick V-VI equivalent). Any barrier breach, squeezing, or UV exposure causes pronounced hyperpigmentation that can persist for 6 to 12 months."
            else -> "Moderate" to "Balanced melanocyte response."
        }

        // "Elevated" and "High" both fall into the else branch and share one target list.
        val targets = when (risk) {
            "Low" -> listOf("Centella Asiatica & Ceramide Complex (soothes vascular erythema flush)", "Gentle Vitamin C (ascorbyl glucoside) for barrier defense", "Broad-spectrum SPF 50+")
            "Moderate" -> listOf("4% Niacinamide (regulates melanosome transfer and calms inflammation)", "2% Salicylic Acid + 10% Azelaic Acid", "Non-comedogenic broad-spectrum SPF 50+")
            else -> listOf("10% Azelaic Acid (selectively inhibits hyperactive melanocytes without bleaching normal skin)", "2% Alpha Arbutin (blocks tyrosinase enzymatic pathway)", "4%–5% Niacinamide (inhibits transfer of melanosomes to surface keratinocytes)", "Broad-spectrum mineral SPF 50+ (UV exposure directly re-triggers melanogenesis in healing spots)")
        }

        val warnings = when (risk) {
            "High", "Elevated" -> listOf("Strict rule: Never squeeze or pick blemishes (picking multiplies PIH likelihood by 400%).", "Avoid high-percentage Glycolic Acid peels (>10%) which trigger inflammatory rebound hyperpigmentation on this skin tone.", "Avoid harsh physical walnut/apricot scrub brushes that abrade the epidermal barrier.")
            else -> listOf("Avoid picking or popping blemishes to prevent capillary rupture.", "Always protect healing post-breakout skin with daily sunscreen.")
        }

        // The category is chosen from the unrounded angle, while the stored ita is rounded to one
        // decimal (36.87 becomes 36.9).
        return ItaColorimetryAssessment(
            itaDegrees = (Math.round(ita * 10f) / 10f),
            toneCategory = type,
            cieL = cieL,
            cieA = cieA,
            cieB = cieB,
            pihRiskLevel = risk,
            melaninReactivityDescription = explanation,
            recommendedActivesForPih = targets,
            contraindications = warnings
        )
    }

    /**
     * Performs the sRGB -> CIE Lab conversion chain using standard D65 white point references,
     * then derives ITA and all risk calculations.
     */
    fun computeFromRgb(r: Int, g: Int, b: Int): ItaColorimetryAssessment {
        // 1. Linearize gamma-corrected sRGB values
        fun pivotRgb(n: Float): Float {
            val norm = n / 255f
            return if (norm > 0.04045f) ((norm + 0.055f) / 1.055f).pow(2.4f) else norm / 12.92f
        }
        val lr = pivotRgb(r.toFloat())
        val lg = pivotRgb(g.toFloat())
        val lb = pivotRgb(b.toFloat())

        // 2. Map linear RGB to CIE XYZ coordinates (D65 standard illuminant)
        val x = lr * 0.4124f + lg * 0.3576f + lb * 0.1805f
        val y = lr * 0.2126f + lg * 0.7152f + lb * 0.0722f
        val z = lr * 0.0193f + lg * 0.1192f + lb * 0.9505f

        // 3. Normalize against reference white point (Xn, Yn, Zn) = (0.95047, 1.0, 1.08883)
        val xn = x / 0.95047f
        val yn = y / 1.0f
        val zn = z / 1.08883f

        // 4. Pivot coordinates to CIE Lab f(t) function
        fun pivotXyz(t: Float): Float = if (t > 0.008856f) t.pow(1f / 3f) else (7.787f * t) + (16f / 116f)
        val fx = pivotXyz(xn)
        val fy = pivotXyz(yn)
        val fz = pivotXyz(zn)

        // 5. Compute standard CIE Lab channels
        val cL = (116f * fy) - 16f
        val cA = 500f * (fx - fy)
        val cB = 200f * (fy - fz)

        // Only L is clamped to 0..100; a and b pass through unclamped.
        return computeAssessment(cieL = cL.coerceIn(0f, 100f), cieA = cA, cieB = cB)
    }

    /**
     * Samples small patches on both cheeks and the upper face with luminance filtering,
     * so that shadows, highlights and strongly red areas are left out of the Lab estimate.
     */
    fun computeFromBitmap(bitmap: Bitmap, faceBox2d: List<Int>? = null): ItaColorimetryAssessment {
        val w = bitmap.width
        val h = bitmap.height

        // Face box in 0..1000 normalized coordinates (ymin, xmin, ymax, xmax), with a centered default
        val ymin = faceBox2d?.getOrNull(0) ?: 200
        val xmin = faceBox2d?.getOrNull(1) ?: 200
        val ymax = faceBox2d?.getOrNull(2) ?: 800
        val xmax = faceBox2d?.getOrNull(3) ?: 800

        // A zero-width or zero-height bitmap makes these ranges empty, and coerceIn then throws
        // IllegalArgumentException.
        val yStart = ((ymin / 1000f) * h).toInt().coerceIn(0, h - 1)
        val xStart = ((xmin / 1000f) * w).toInt().coerceIn(0, w - 1)
        // The lower bound keeps the box at least 1 px tall and wide even when ymax <= ymin or xmax
        // <= xmin.
        val yEnd = ((ymax / 1000f) * h).toInt().coerceIn(yStart + 1, h)
        val xEnd = ((xmax / 1000f) * w).toInt().coerceIn(xStart + 1, w)

        val faceWidth = xEnd - xStart
        val faceHeight = yEnd - yStart

        // Sample points relative to the face box:
        // Left cheek:  28% from left, 58% down
        // Right cheek: 72% from left, 58% down
        // Upper face:  50% from left, 25% down
        val samplePoints = listOf(
            Pair((xStart + faceWidth * 0.28f).toInt(), (yStart + faceHeight * 0.58f).toInt()),
            Pair((xStart + faceWidth * 0.72f).toInt(), (yStart + faceHeight * 0.58f).toInt()),
            Pair((xStart + faceWidth * 0.50f).toInt(), (yStart + faceHeight * 0.25f).toInt())
        )

        var rSum = 0L
        var gSum = 0L
        var bSum = 0L
        var averagedPixelCount = 0

        // Patch radius of at least 4 px, scanned in steps of 2 px
        val patchRadius = maxOf(4, (faceWidth * 0.04f).toInt())

        val pixelsCollected = mutableListOf<Triple<Int, Int, Int>>()

        for (point in samplePoints) {
            val cx = point.first
            val cy = point.second

            for (dx in -patchRadius..patchRadius step 2) {
                for (dy in -patchRadius..patchRadius step 2) {
                    // Near an edge, clamping makes the same border pixel count several times.
                    val sampleX = (cx + dx).coerceIn(0, w - 1)
                    val sampleY = (cy + dy).coerceIn(0, h - 1)

                    val pixel = bitmap.getPixel(sampleX, sampleY)
                    // The ARGB int's alpha channel is ignored.
                    val pr = (pixel shr 16) and 0xFF
                    val pg = (pixel shr 8) and 0xFF
                    val pb = pixel and 0xFF

                    // Keep pixels with luminance in 30..235 whose red does not exceed green by 65 or more
                    val lum = 0.299f * pr + 0.587f * pg + 0.114f * pb
                    val rgbDiff = pr - pg
                    // This drops dark and blown-out pixels, plus strongly red ones where red
                    // exceeds green by 65 or more.
                    if (lum in 30f..235f && rgbDiff < 65) {
                        pixelsCollected.add(Triple(pr, pg, pb))
                    }
                }
            }
        }

        // Average only the middle half of the luminance-sorted samples, dropping the lowest and highest 25%
        if (pixelsCollected.size >= 8) {
            // With 10 samples, indices 2..6 are averaged (5 pixels). The maxOf bound always keeps
            // at least one.
            val sortedPixels = pixelsCollected.sortedBy { p -> 0.299f * p.first + 0.587f * p.second + 0.114f * p.third }
            val startBound = sortedPixels.size / 4
            val endBound = maxOf(startBound + 1, (sortedPixels.size * 3) / 4)

            for (i in startBound until endBound) {
                rSum += sortedPixels[i].first
                gSum += sortedPixels[i].second
                bSum += sortedPixels[i].third
                averagedPixelCount++
            }
        }

        // This is reached when fewer than 8 samples passed the filter.
        if (averagedPixelCount == 0) {
            // General cheek fail-safe baseline
            return computeFromRgb(215, 172, 142)
        }

        // Integer division truncates each channel average.
        val finalR = (rSum / averagedPixelCount).toInt()
        val finalG = (gSum / averagedPixelCount).toInt()
        val finalB = (bSum / averagedPixelCount).toInt()

        return computeFromRgb(finalR, finalG, finalB)
    }
}
