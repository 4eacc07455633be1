/*
 * Scores acne-like spots on a photo entirely on the device, without a network call. The bitmap is
 * shrunk to 320 px wide and a face box is found in 0..1000 image coordinates. Each pixel is
 * converted to CIE L*a*b* and tested against a YCbCr plus Lab skin mask. Blurred a* and L* planes
 * are compared at grid points inside the face box to find red or dark spots, which are graded,
 * deduplicated and capped at 20. The lesion list then drives the GAGS result, the per-zone
 * telemetry and the health scores, while ITA colorimetry is computed from the original bitmap and
 * the same face box.
 */
package com.example.facedoctor.data.clinical

import android.graphics.Bitmap
import android.graphics.PointF
import android.media.FaceDetector
import com.example.facedoctor.data.model.ClinicalGagsAssessment
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.data.model.ItaColorimetryAssessment
import com.example.facedoctor.data.model.SkinHealthScores
import java.util.UUID
import kotlin.math.pow

/**
 * Offline, rule-based acne lesion analyzer working on a downscaled copy of the captured bitmap.
 */
object OnDeviceFaceAcneEngine {

    /**
     * analyzeBitmap sets faceDetected to true in every case, including when detectFaceBoundingBox
     * returns its fallback box; faceBox2d is ordered ymin, xmin, ymax, xmax in 0..1000 units.
     */
    data class OnDeviceAnalysisOutput(
        val faceDetected: Boolean,
        val faceBox2d: List<Int>,
        val detectedLesions: List<DetectedSkinLesion>,
        val zoneTelemetry: Map<String, ZoneTelemetry>,
        val skinHealthScores: SkinHealthScores,
        val gagsAssessment: ClinicalGagsAssessment,
        val itaColorimetry: ItaColorimetryAssessment
    )

    /**
     * Every value except zoneKey and displayName is derived only from the number of lesions
     * assigned to that zone.
     */
    data class ZoneTelemetry(
        val zoneKey: String,
        val displayName: String,
        val score: Int,
        val rednessScore: Int,
        val textureScore: Int,
        val hydrationScore: Int,
        val lesionCount: Int
    )

    /**
     * Locates the face, scans its skin for focal redness and builds lesions, per-zone telemetry and scores.
     */
    fun analyzeBitmap(bitmap: Bitmap): OnDeviceAnalysisOutput {
        // Downscale to a fixed working width
        val workingWidth = 320
        /**
         * Keeps the aspect ratio with a floor of 64 rows; a zero width is replaced by 1 so the
         * ratio never divides by zero. Example: a 1080x1440 photo gives 1440 * 0.2963 = 426 rows.
         */
        val workingHeight = maxOf(64, (bitmap.height * (workingWidth.toFloat() / maxOf(1, bitmap.width))).toInt())
        /**
         * createScaledBitmap can hand back the same instance when the size already matches, which
         * is why the recycle step below compares it with the input.
         */
        val analysisBitmap = Bitmap.createScaledBitmap(bitmap, workingWidth, workingHeight, true)

        // 1. Detect Face Bounding Box (coordinates normalized to [0, 1000])
        val faceBounds = detectFaceBoundingBox(analysisBitmap)
        /**
         * Integer math truncates. Example: the fallback ymin of 110 on 426 rows gives 46860 / 1000
         * = 46, and ymax 890 gives 379.
         */
        val faceY0 = faceBounds[0] * workingHeight / 1000
        val faceX0 = faceBounds[1] * workingWidth / 1000
        val faceY1 = faceBounds[2] * workingHeight / 1000
        val faceX1 = faceBounds[3] * workingWidth / 1000
        /**
         * Floored at 1 so the ry and rx ratios below never divide by zero.
         */
        val faceH = maxOf(1, faceY1 - faceY0)
        val faceW = maxOf(1, faceX1 - faceX0)

        // 2. Extract Pixel Values and Convert to CIE L*a*b* color space
        val pixelsCount = workingWidth * workingHeight
        val pixels = IntArray(pixelsCount)
        /**
         * Pixels are packed ARGB ints in row-major order, so index = y * width + x throughout the
         * method.
         */
        analysisBitmap.getPixels(pixels, 0, workingWidth, 0, 0, workingWidth, workingHeight)

        // Recycle scaled internal copy if allocated separately
        if (analysisBitmap != bitmap && !analysisBitmap.isRecycled) {
            analysisBitmap.recycle()
        }

        val labLStar = FloatArray(pixelsCount)
        val labAStar = FloatArray(pixelsCount)
        val labBStar = FloatArray(pixelsCount)
        val skinMask = BooleanArray(pixelsCount)

        for (i in 0 until pixelsCount) {
            val rgb = pixels[i]
            val r = ((rgb shr 16) and 0xFF).toFloat()
            val g = ((rgb shr 8) and 0xFF).toFloat()
            val b = (rgb and 0xFF).toFloat()

            // A. YCbCr skin color filter
            val y = 0.299f * r + 0.587f * g + 0.114f * b
            val cb = 128f - 0.168736f * r - 0.331264f * g + 0.5f * b
            val cr = 128f + 0.5f * r - 0.418688f * g - 0.081312f * b
            // Full-range BT.601 luma and chroma; skin needs luma above 25 with Cb and Cr inside
            // fixed bands.
            val inSkinRange = y > 25f && cb in 70f..138f && cr in 128f..185f

            // B. CIE L*a*b* Color Conversion Math
            // sRGB to L*a*b* pipeline
            val fr = r / 255f
            // Inverse sRGB companding: a linear segment below 0.04045 and a 2.4 power curve above
            // it turn each channel into linear light.
            val lr = if (fr > 0.04045f) ((fr + 0.055f) / 1.055f).pow(2.4f) else fr / 12.92f
            val fg = g / 255f
            val lg = if (fg > 0.04045f) ((fg + 0.055f) / 1.055f).pow(2.4f) else fg / 12.92f
            val fb = b / 255f
            val lb = if (fb > 0.04045f) ((fb + 0.055f) / 1.055f).pow(2.4f) else fb / 12.92f

            // Linear RGB to XYZ with the D65 matrix; X and Z are divided by the reference white,
            // and Y needs no division because its white value is 1.
            val x = (lr * 0.4124f + lg * 0.3576f + lb * 0.1805f) / 0.95047f
            val yc = (lr * 0.2126f + lg * 0.7152f + lb * 0.0722f)
            val z = (lr * 0.0193f + lg * 0.1192f + lb * 0.9505f) / 1.08883f

            // Lab nonlinearity: a cube root above 0.008856 and the linear segment with offset
            // 16/116 below it keep the curve continuous near black.
            val fx = if (x > 0.008856f) x.pow(1f / 3f) else (7.787f * x + (16f / 116f))
            val fy = if (yc > 0.008856f) yc.pow(1f / 3f) else (7.787f * yc + (16f / 116f))
            val fz = if (z > 0.008856f) z.pow(1f / 3f) else (7.787f * z + (16f / 116f))

            val lStar = (116f * fy - 16f).coerceIn(0f, 100f)
            // Positive a* means redder and positive b* yellower; the lesion tests below read only
            // the a* and L* planes.
            val aStar = 500f * (fx - fy)
            val bStar = 200f * (fy - fz)

            labLStar[i] = lStar
            labAStar[i] = aStar
            labBStar[i] = bStar

            // Skin mask: YCbCr range plus L* and a* limits
            val inLabSkin = aStar in 1.5f..48f && lStar in 18f..93f
            skinMask[i] = inSkinRange && inLabSkin
        }

        // 3. Apply Box Blur filters to isolate focal anomalies
        // Band-pass: small blur minus large blur highlights focal inflammation
        val radiusSmall = maxOf(1, (minOf(faceH, faceW) * 0.01f).toInt())
        val radiusLarge = maxOf(4, (minOf(faceH, faceW) * 0.045f).toInt())

        /**
         * Subtracting the large-radius mean from the small-radius mean acts as a band-pass: a
         * positive a* difference means a spot is redder than its surroundings.
         */
        val aStarSmall = boxBlur(labAStar, workingWidth, workingHeight, radiusSmall)
        val aStarLarge = boxBlur(labAStar, workingWidth, workingHeight, radiusLarge)

        val lStarSmall = boxBlur(labLStar, workingWidth, workingHeight, radiusSmall)
        val lStarLarge = boxBlur(labLStar, workingWidth, workingHeight, radiusLarge)

        // 4. Segment salient lesions on skin surface
        val lesionClusters = ArrayList<DetectedSkinLesion>()
        /**
         * Only grid points are tested, so spots smaller than the step can fall between samples;
         * with the 217 px example the step is 9 px.
         */
        val stepSize = maxOf(6, (minOf(faceH, faceW) * 0.045f).toInt())

        /**
         * Both loops start one step inside the face box and stop before the last step; a box
         * narrower than two steps gives an empty range and no lesions.
         */
        for (y in faceY0 + stepSize until faceY1 - stepSize step stepSize) {
            for (x in faceX0 + stepSize until faceX1 - stepSize step stepSize) {
                // Coordinates relative to the face box
                val ry = (y - faceY0).toFloat() / faceH
                val rx = (x - faceX0).toFloat() / faceW
                if (isExcludedFeature(ry, rx)) continue

                // Rows and columns stay inside the image because the face box edges are below the
                // working size.
                val i = y * workingWidth + x
                if (!skinMask[i]) continue

                // Red-blob a* spike detection
                val delta = aStarSmall[i] - aStarLarge[i]
                // Positive when the neighbourhood is brighter than the spot, that is, when the
                // spot is locally darker.
                val lDeltaLumaDark = lStarLarge[i] - lStarSmall[i]

                // Keep only spots with a redness spike or a local darkening
                if (delta >= 2.3f || lDeltaLumaDark >= 4.5f) {
                    val severityLevel: Int
                    val kind: String
                    val radius: Int

                    // First match wins, so order matters. A nodule needs a strong red spike
                    // together with local darkening. A pustule instead needs the centre brighter
                    // than its ring, for example delta 3.5 with small-blur L* 2.0 above large-blur
                    // L*. Grade 1 is reached only through the darkening test, with delta below
                    // 2.3.
                    if (delta >= 4.2f && lDeltaLumaDark > 2.2f) {
                        severityLevel = 4
                        kind = "nodule_cyst"
                        radius = 20
                    } else if (delta >= 3.1f && lStarSmall[i] - lStarLarge[i] > 1.5f) {
                        severityLevel = 3
                        kind = "pustule"
                        radius = 17
                    } else if (delta >= 2.3f) {
                        severityLevel = 2
                        kind = "papule"
                        radius = 15
                    } else {
                        severityLevel = 1
                        kind = "comedone_open"
                        radius = 12
                    }

                    // Map to normalized 0..1000 bounds
                    val normY = (y.toFloat() / workingHeight * 1000f).toInt().coerceIn(0, 1000)
                    val normX = (x.toFloat() / workingWidth * 1000f).toInt().coerceIn(0, 1000)

                    val regionKey = assignRegion(ry, rx)
                    val regionLabel = formatRegion(regionKey)

                    // Suppress points closer than 36 normalized units to an existing lesion center
                    val isCloseToExisting = lesionClusters.any {
                        val centerYExisting = (it.box2d[0] + it.box2d[2]) / 2
                        val centerXExisting = (it.box2d[1] + it.box2d[3]) / 2
                        val distance = Math.hypot((normY - centerYExisting).toDouble(), (normX - centerXExisting).toDouble())
                        distance < 36.0
                    }

                    if (!isCloseToExisting) {
                        // Display texts by severity
                        val txtSeverity = when (severityLevel) {
                            4 -> "Severe / Deep (Grade 4)"
                            3 -> "Moderate-to-Severe (Grade 3)"
                            2 -> "Moderate (Grade 2)"
                            else -> "Mild (Grade 1)"
                        }
                        val name = when (severityLevel) {
                            4 -> "Deep Nodule"
                            3 -> "Active Pustule"
                            2 -> "Inflamed Papule"
                            else -> "Congested Comedone"
                        }

                        lesionClusters.add(
                            DetectedSkinLesion(
                                id = UUID.randomUUID().toString(),
                                index = lesionClusters.size + 1,
                                lesionType = kind,
                                displayName = name,
                                severityGrade = severityLevel,
                                severityLabel = txtSeverity,
                                facialRegion = regionKey,
                                regionDisplayName = regionLabel,
                                box2d = listOf(
                                    (normY - radius).coerceAtLeast(faceBounds[0] + 15),
                                    (normX - radius).coerceAtLeast(faceBounds[1] + 15),
                                    (normY + radius).coerceAtMost(faceBounds[2] - 15),
                                    (normX + radius).coerceAtMost(faceBounds[3] - 15)
                                ),
                                confidence = (0.78f + (delta / 18f)).coerceIn(0.75f, 0.96f),
                                clinicalDescription = "Focal CIE a* erythema (+${"%.1f".format(delta)}) detected in ${formatRegion(regionKey)}.",
                                primaryActive = if (severityLevel >= 2) "2.5% Micronized Benzoyl Peroxide + 10% Azelaic Acid" else "2% Salicylic Acid (BHA)",
                                amAction = "Cleanse gently + apply Niacinamide 5% + SPF 50",
                                pmAction = "Apply thin spot layer on ${formatRegion(regionKey)}; seal with Ceramide cream"
                            )
                        )

                        // This break leaves only the column loop; the row-level check below ends
                        // the whole scan at 20 lesions.
                        if (lesionClusters.size >= 20) break
                    }
                }
            }
            if (lesionClusters.size >= 20) break
        }

        // 5. GAGS assessment, ITA colorimetry and per-zone telemetry
        val gags = ClinicalGagsEngine.computeAssessment(lesionClusters)
        /**
         * Colorimetry reads the original full-size bitmap, not the recycled working copy, using
         * the same normalized face box.
         */
        val ita = ClinicalColorimetryEngine.computeFromBitmap(bitmap, faceBounds)

        val dynamicTelemetryMap = LinkedHashMap<String, ZoneTelemetry>()
        /**
         * The LinkedHashMap keeps this order, and all five zones appear even with zero lesions;
         * assignRegion returns only these keys, so each lesion is counted in exactly one zone.
         */
        val regionKeys = listOf("forehead", "left_cheek", "right_cheek", "nose", "chin")

        for (key in regionKeys) {
            val zoneLesions = lesionClusters.filter { it.facialRegion == key }
            val count = zoneLesions.size

            // Example with 2 lesions: redness 39, texture 36, hydration 70, and score 100 - (15.6
            // + 12.6) - 10 = 61.8, truncated to 61. With none the zone scores 87.
            val redness = (15 + count * 12).coerceIn(8, 88)
            val texture = (18 + count * 9).coerceIn(10, 85)
            val hydration = (78 - count * 4).coerceIn(45, 92)
            val sc = (100 - (redness * 0.4f + texture * 0.35f) - count * 5).toInt().coerceIn(35, 96)

            dynamicTelemetryMap[key] = ZoneTelemetry(
                zoneKey = key,
                displayName = formatRegion(key),
                score = sc,
                rednessScore = redness,
                textureScore = texture,
                hydrationScore = hydration,
                lesionCount = count
            )
        }

        // 6. Build quantitative health scores
        val acneScore = (lesionClusters.size * 8 + gags.globalScore * 2).coerceIn(8, 92)
        val textureClusters = lesionClusters.count { it.facialRegion == "nose" || it.facialRegion == "forehead" }
        val poresScore = (20 + textureClusters * 7).coerceIn(12, 85)

        /**
         * Averaged over all five zones, so empty zones pull the mean toward the baseline of 15.
         */
        val avgRed = dynamicTelemetryMap.values.map { it.rednessScore }.average().toInt().coerceIn(8, 88)
        val severeCount = lesionClusters.count { it.severityGrade >= 2 }
        val darkSpotsScore = (14 + severeCount * 6).coerceIn(10, 82)

        val avgHydr = dynamicTelemetryMap.values.map { it.hydrationScore }.average().toInt().coerceIn(45, 92)
        /**
         * The weights sum to 1. Example: acne 8, redness 15, pores 20 and dark spots 14 give 100 -
         * 13.35 = 86.65, truncated to 86.
         */
        val overallScore = (100 - (acneScore * 0.35f + avgRed * 0.25f + poresScore * 0.20f + darkSpotsScore * 0.20f)).toInt().coerceIn(38, 96)

        return OnDeviceAnalysisOutput(
            faceDetected = true,
            faceBox2d = faceBounds,
            detectedLesions = lesionClusters,
            zoneTelemetry = dynamicTelemetryMap,
            skinHealthScores = SkinHealthScores(
                overall = overallScore,
                acne = acneScore,
                pores = poresScore,
                redness = avgRed,
                darkSpots = darkSpotsScore,
                hydration = avgHydr
            ),
            gagsAssessment = gags,
            itaColorimetry = ita
        )
    }

    /**
     * Bitmap Face Detector using standard AOSP [android.media.FaceDetector].
     * Translates coordinates to normalized [ymin, xmin, ymax, xmax] values from 0..1000,
     * falling back to a default centered box when no face is found.
     */
    private fun detectFaceBoundingBox(bitmap: Bitmap): List<Int> {
        // The face detector works on RGB_565 bitmaps, so a 565 copy is made; if copying throws or
        // returns null, the fixed fallback box is used.
        val tmpBitmap = try {
            bitmap.copy(Bitmap.Config.RGB_565, false)
        } catch (e: Exception) {
            null
        } ?: return listOf(110, 160, 890, 840) // Default centered assumption

        return try {
            // Asks for at most one face, so faces holds a single slot.
            val fd = FaceDetector(tmpBitmap.width, tmpBitmap.height, 1)
            val faces = arrayOfNulls<FaceDetector.Face>(1)
            val count = fd.findFaces(tmpBitmap, faces)
            val face = faces.firstOrNull()
            // Faces below 0.30 confidence fall back to the default box.
            if (count > 0 && face != null && face.confidence() >= 0.30f) {
                val midPoint = PointF()
                face.getMidPoint(midPoint)
                val scaleEyes = face.eyesDistance()

                val midX = midPoint.x
                val midY = midPoint.y

                // Compute bounds in absolute pixels (account for hair padding and chin space)
                val absX0 = midX - scaleEyes * 1.15f
                val absY0 = midY - scaleEyes * 1.15f
                val absX1 = midX + scaleEyes * 1.15f
                val absY1 = midY + scaleEyes * 1.85f

                // Map to 0..1000 normalized coordinate ranges
                val ymin1000 = (absY0 / tmpBitmap.height * 1000f).toInt().coerceIn(40, 350)
                val xmin1000 = (absX0 / tmpBitmap.width * 1000f).toInt().coerceIn(50, 350)
                val ymax1000 = (absY1 / tmpBitmap.height * 1000f).toInt().coerceIn(650, 960)
                val xmax1000 = (absX1 / tmpBitmap.width * 1000f).toInt().coerceIn(650, 950)

                listOf(ymin1000, xmin1000, ymax1000, xmax1000)
            } else {
                listOf(110, 160, 890, 840)
            }
        } catch (e: Exception) {
            listOf(110, 160, 890, 840)
        } finally {
            // Runs on every path, so the 565 copy is freed even when detection throws.
            if (tmpBitmap != bitmap && !tmpBitmap.isRecycled) {
                tmpBitmap.recycle()
            }
        }
    }

    /**
     * Rules-based exclude mask to keep eyes, lips, brows, nostrils, and hair areas out of the scan.
     * Coords are relative ratios of face bounding rect.
     */
    private fun isExcludedFeature(ry: Float, rx: Float): Boolean {
        // Forehead top (hairline coverage)
        if (ry < 0.06f) return true
        // Chin base
        if (ry > 0.93f) return true
        // Side edges of the face box
        if (rx < 0.08f || rx > 0.92f) return true

        // 1. Oval Face Clipping Mask: (x-cx)^2 / a^2 + (y-cy)^2 / b^2 > 1 -> outside face
        val ellipseCx = 0.5f
        val ellipseCy = 0.5f
        val ellipseA = 0.43f // Width radius scaling (ellipse horizontal size)
        val ellipseB = 0.46f // Height radius scaling (ellipse vertical size)
        val ellipseVal = ((rx - ellipseCx) / ellipseA).pow(2) +
                ((ry - ellipseCy) / ellipseB).pow(2)
        if (ellipseVal > 1.0f) return true

        // Eye socket exclusion (left and right relative coordinate bands)
        if (ry in 0.26f..0.41f) {
            // Left and right are in image coordinates, with smaller rx nearer the image's left
            // edge.
            if (rx in 0.14f..0.43f) return true // Left eyes/eyebrows
            if (rx in 0.57f..0.86f) return true // Right eyes/eyebrows
        }
        // Nostrils/Nose center bridge exclusion
        if (ry in 0.54f..0.63f) {
            if (rx in 0.41f..0.59f) return true
        }
        // Lips/Mouth area exclusion
        if (ry in 0.64f..0.76f) {
            if (rx in 0.29f..0.71f) return true
        }
        return false
    }

    /**
     * Maps focalized relative coordinates to facial regions.
     */
    private fun assignRegion(ry: Float, rx: Float): String {
        // Checks run top-down. Rows between 0.66 and 0.69 fall outside the nose band and go to a
        // cheek even at the centre.
        if (ry < 0.31f) return "forehead"
        if (ry > 0.69f) return "chin"
        if (rx in 0.38f..0.62f && ry in 0.31f..0.66f) return "nose"
        if (rx < 0.50f) return "left_cheek"
        return "right_cheek"
    }

    private fun formatRegion(key: String): String {
        // Any other key maps to Face.
        return when (key) {
            "forehead" -> "Forehead"
            "left_cheek" -> "Left Cheek"
            "right_cheek" -> "Right Cheek"
            "nose" -> "Nose"
            "chin" -> "Chin"
            else -> "Face"
        }
    }

    /**
     * Separable box blur using running sums, with edge pixels clamped.
     */
    private fun boxBlur(src: FloatArray, w: Int, h: Int, radius: Int): FloatArray {
        // Callers pass radii of at least 1 and 4, so this copy path is reached only by other
        // callers.
        if (radius <= 0) return src.copyOf()
        val intermediate = FloatArray(src.size)
        val result = FloatArray(src.size)

        // Horizontal Pass
        for (y in 0 until h) {
            val offset = y * w
            var sum = 0f
            // The divisor stays 2r+1 because clamped indices repeat the edge sample, so every
            // window holds exactly that many values.
            val divisor = (radius * 2 + 1).toFloat()
            // Initial window
            for (k in -radius..radius) {
                val ik = k.coerceIn(0, w - 1)
                sum += src[ik + offset]
            }
            intermediate[offset] = sum / divisor
            for (x in 1 until w) {
                // Slides the window by one step, removing the sample that leaves on the left and
                // adding the one that enters on the right. Example: with r = 2 at x = 1 it removes
                // index 0 and adds index 3, turning the window 0,0,0,1,2 into 0,0,1,2,3.
                val i1 = (x - 1 - radius).coerceIn(0, w - 1) + offset
                val i2 = (x + radius).coerceIn(0, w - 1) + offset
                sum += src[i2] - src[i1]
                intermediate[offset + x] = sum / divisor
            }
        }

        // Vertical Pass
        for (x in 0 until w) {
            // Repeats the same running sum down each column of the horizontal result, which
            // together gives a square box mean.
            var sum = 0f
            val divisor = (radius * 2 + 1).toFloat()
            // Initial window
            for (k in -radius..radius) {
                val ik = k.coerceIn(0, h - 1)
                sum += intermediate[ik * w + x]
            }
            result[x] = sum / divisor
            for (y in 1 until h) {
                val i1 = (y - 1 - radius).coerceIn(0, h - 1) * w + x
                val i2 = (y + radius).coerceIn(0, h - 1) * w + x
                sum += intermediate[i2] - intermediate[i1]
                result[y * w + x] = sum / divisor
            }
        }
        return result
    }
}
