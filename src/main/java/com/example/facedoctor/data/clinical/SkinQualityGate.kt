package com.example.facedoctor.data.clinical

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import com.example.facedoctor.data.model.BlurryImageException
import com.example.facedoctor.data.model.PoorLightingException

/**
 * Returns normally when the image passes. Otherwise it throws one of the two quality exceptions.
 */
object SkinQualityGate {
    @Throws(BlurryImageException::class, PoorLightingException::class)
    fun validateImageQuality(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height

        // Images under 250 px on either side are rejected as blurry before any pixel is read.
        if (width < 250 || height < 250) {
            throw BlurryImageException("Resolution is too low for accurate skin analysis. Please retake using your device camera.")
        }

        // 1. Hardware bitmaps (API 26+) can't be sampled pixel by pixel, so read from a software copy
        val softBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.config == Bitmap.Config.HARDWARE) {
            // If the copy fails, it falls back to the original bitmap.
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap
        } else {
            bitmap
        }

        // The finally block below runs whether the checks pass or throw, so the temporary copy is
        // always released.
        try {
            var totalBrightness = 0.0
            var totalGradient = 0.0
            var count = 0
            var gradientCount = 0

            // 2. GRID SUMMARY SCAN: Scan a roughly 35x35 grid of coordinates in the central subject area (excluding background edges/corners)
            val startX = (width * 0.2f).toInt()
            val endX = (width * 0.8f).toInt()
            val startY = (height * 0.15f).toInt()
            val endY = (height * 0.75f).toInt()

            // Step is at least 1, so a narrow region never gives a zero step. For a 1000 px width:
            // x runs 200..800, step 600/35 = 17, which gives 36 samples per row.
            val stepX = Math.max(1, (endX - startX) / 35)
            val stepY = Math.max(1, (endY - startY) / 35)

            // Sampled luminance values, kept for the standard deviation check
            val luminanceGrid = mutableListOf<Double>()

            for (y in startY until endY step stepY) {
                // Reset on every row so a gradient never spans two rows. -1 works as a marker
                // because luminance is never negative.
                var rowPrevLum = -1.0
                for (x in startX until endX step stepX) {
                    val pixel = softBitmap.getPixel(x, y)
                    val r = Color.red(pixel)
                    val g = Color.green(pixel)
                    val b = Color.blue(pixel)

                    // Weighted luma on 0..255. Alpha is ignored.
                    val lum = 0.299 * r + 0.587 * g + 0.114 * b
                    totalBrightness += lum
                    luminanceGrid.add(lum)
                    count++

                    // Calculate row color transition (Local Luminosity Gradient / Edge sharpness)
                    if (rowPrevLum >= 0.0) {
                        totalGradient += Math.abs(lum - rowPrevLum)
                        gradientCount++
                    }
                    rowPrevLum = lum
                }
            }

            // With no samples, no check runs and the image is accepted.
            if (count == 0) return

            // Lighting is checked before blur, so a dark, flat frame reports poor lighting rather
            // than blur.
            val avgLum = totalBrightness / count

            // 3. LIGHTING CHECK (MEAN LUMINANCE)
            // Under 30/255, pores and redness aren't identifiable
            if (avgLum < 30.0) {
                throw PoorLightingException("Lighting is too dark (${avgLum.toInt()}/255). Please scan your face in bright, natural room light or near a window so pores and blemishes can be identified.")
            }

            // Over 240/255, harsh flash glare is washing out all detail and reflections
            if (avgLum > 240.0) {
                throw PoorLightingException("Harsh glare detected (${avgLum.toInt()}/255). Flash or spotlight is washing out your skin texture. Please step back from direct glare and retake.")
            }

            // 4. BLUR CHECK (LUMINANCE SPREAD AND NEIGHBOUR GRADIENT)
            // We compute the population standard deviation of luminance elements
            var varSum = 0.0
            for (lval in luminanceGrid) {
                val diff = lval - avgLum
                varSum += diff * diff
            }
            // Divides by count, not count-1.
            val variance = varSum / count
            val stdDev = Math.sqrt(variance)

            // A grid with one sample per row has no neighbour pairs, so the gradient counts as 0.
            val avgGradient = if (gradientCount > 0) totalGradient / gradientCount else 0.0

            // Very low spread, or low spread together with a very low neighbour gradient, means a blurry shot
            val isBlurry = stdDev < 4.0 || (stdDev < 6.5 && avgGradient < 1.0)

            // For example, stdDev 5 with gradient 0.8 is blurry, while stdDev 5 with gradient 2
            // passes. Any stdDev under 4 fails regardless of gradient.
            if (isBlurry) {
                throw BlurryImageException("Image appears blurry or out of focus. Please hold your phone steady about 1 foot away so blemishes and pores can be identified.")
            }
        } finally {
            // 5. MEMORY LEAK AVOIDANCE: Recycle temporary software copy
            if (softBitmap != bitmap && !softBitmap.isRecycled) {
                softBitmap.recycle()
            }
        }
    }
}
