/*
 * Turns taps on a rendered image into lesion selection. It projects each lesion's normalized box
 * onto the canvas and tests the tap against the resulting circle. The rendered size and offsets
 * must match how the image was drawn, or the hits will not line up with the visible markers. The
 * callback fires on every tap, with null when no marker is hit.
 */
package com.example.facedoctor.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.facedoctor.data.clinical.CanonicalImagePipeline
import com.example.facedoctor.data.model.DetectedSkinLesion
import kotlin.math.sqrt

internal class LesionTapHandler(
    private val lesions: List<DetectedSkinLesion>,
    private val renderedW: Float,
    private val renderedH: Float,
    private val offsetX: Float,
    private val offsetY: Float,
    private val density: Density,
    private val touchSlopPx: Float,
    private val onSelectLesion: (DetectedSkinLesion?) -> Unit
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures { tap ->
            // Select the closest lesion whose projected marker (plus touch slop) contains the tap
            var best: DetectedSkinLesion? = null
            var bestDistance = Float.MAX_VALUE
            
            lesions.forEach { lesion ->
                val coordinate = CanonicalImagePipeline.projectNormalizedBoxToCanvas(
                    lesion.box2d,
                    renderedW,
                    renderedH,
                    offsetX,
                    offsetY,
                    with(density) { 14.dp.toPx() }
                )
                val dx = tap.x - coordinate.centerX
                val dy = tap.y - coordinate.centerY
                val distance = sqrt(dx * dx + dy * dy)
                
                // When markers overlap, the tap goes to the nearest centre. On equal distances,
                // the earlier lesion in the list wins because the comparison is strict.
                if (distance <= coordinate.radius + touchSlopPx && distance < bestDistance) {
                    best = lesion
                    bestDistance = distance
                }
            }
            
            onSelectLesion(best)
        }
    }
}
