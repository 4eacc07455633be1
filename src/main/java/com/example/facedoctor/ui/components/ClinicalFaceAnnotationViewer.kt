/*
 * Shows a face photo in a portrait-leaning frame, draws a colored ring over each detected lesion,
 * and keeps a chip row and a detail card in step with the selected lesion. Selection is not held
 * here. The caller passes selectedLesion in and gets every change through onSelectLesion, whether
 * from a ring tap, a chip click or the card's close button. Photo size comes first from the
 * canonical pipeline and is then replaced by the loaded drawable's size. One set of fit values
 * feeds both the drawing pass and the tap hit test, so rings and hit areas line up, and
 * getLesionColor supplies the severity color for rings, chips and the card.
 */
package com.example.facedoctor.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.facedoctor.data.clinical.CanonicalImagePipeline
import com.example.facedoctor.data.model.DetectedSkinLesion
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.dividerSubtle
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.morningSun
import com.example.facedoctor.theme.nightMoon
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import java.io.File
import kotlin.math.min

/**
 * Interactive face photo viewer that overlays detected skin lesions as tappable rings.
 *
 * - Supports remote URLs, content:// and file:// URIs, and plain local file paths.
 * - Uses the shared canonical image pipeline for aspect ratio and box projection.
 * - Lists the detected areas in a scrollable row and shows details for the selected one.
 */
@Composable
fun ClinicalFaceAnnotationViewer(
    photoUri: String,
    lesions: List<DetectedSkinLesion>,
    selectedLesion: DetectedSkinLesion?,
    onSelectLesion: (DetectedSkinLesion?) -> Unit,
    faceBox2d: List<Int>? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current

    // The overlay switch starts on and is kept with remember, not rememberSaveable, so it goes
    // back to on whenever this composable leaves composition or the activity is recreated. It is
    // not keyed on the photo or the lesions, so a new photo keeps the current setting.
    var showOverlay by remember { mutableStateOf(true) }
    // The same list state is driven by the LaunchedEffect below and read by the chip LazyRow,
    // which is how a ring tap scrolls the matching chip into view.
    val scrollState = rememberLazyListState()

    // Keyed on photoUri, so the pipeline lookup runs once per photo and not on every
    // recomposition. A new URI gives fresh dimensions.
    val orientedDimensions = remember(photoUri) {
        CanonicalImagePipeline.getOrientedDimensions(context, photoUri)
    }
    // The reported ratio is clamped before it sizes the frame, so the frame never gets wider than
    // 0.85 or narrower than 0.55: a reported 1.78 becomes 0.85 and 0.5 becomes 0.55. The photo is
    // then letterboxed inside this frame, never cropped.
    val frameAspectRatio = orientedDimensions.aspectRatio.coerceIn(0.55f, 0.85f)

    // Restarts whenever the selection changes, from any source, and scrolls the chip row to the
    // chosen lesion. Clearing the selection to null leaves the scroll position where it is.
    LaunchedEffect(selectedLesion) {
        if (selectedLesion != null) {
            // Matching is by id, not by object equality, so a selected copy with the same id still
            // finds its chip. If the id is not in the list, indexOfFirst gives -1 and no scroll
            // happens.
            val idx = lesions.indexOfFirst { it.id == selectedLesion.id }
            if (idx >= 0) {
                scrollState.animateScrollToItem(idx)
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "YOUR SKIN PHOTO",
                    color = textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp
                )
                // The count is the plain list size, so duplicate entries are counted each time.
                Text(
                    text = if (lesions.isNotEmpty()) "${lesions.size} Areas Identified" else "Clean Skin Map",
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The overlay toggle appears only when there is something to hide. With no lesions the
            // clean-skin card is shown whatever showOverlay holds.
            if (lesions.isNotEmpty()) {
                // Each tap flips showOverlay. The fill, border, icon, tint and label all read that
                // one flag, so they switch together, and the rings, tap hint and chip row below
                // show or hide with it.
                Surface(
                    modifier = Modifier.clickable { showOverlay = !showOverlay },
                    shape = RoundedCornerShape(20.dp),
                    color = if (showOverlay) forestPrimary.copy(alpha = 0.12f) else cardSurface,
                    border = BorderStroke(1.dp, if (showOverlay) forestPrimary.copy(alpha = 0.35f) else cardBorder)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (showOverlay) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = if (showOverlay) forestPrimary else textSecondary
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = if (showOverlay) "Blemishes On" else "Blemishes Off",
                            color = if (showOverlay) forestPrimary else textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }

        // The frame keeps the clamped aspect ratio. The dark fill shows in the bands left around
        // the photo when the photo's own ratio differs from the frame's.
        Surface(
            modifier = Modifier.fillMaxWidth().aspectRatio(frameAspectRatio),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF181C1B),
            border = BorderStroke(1.dp, cardBorder)
        ) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize()
            ) {
                // Constraints are in pixels, so every later geometry value is in pixels too, which
                // is what Canvas drawing and tap offsets use.
                val containerWidth = constraints.maxWidth.toFloat()
                val containerHeight = constraints.maxHeight.toFloat()

                // Both values start from the pipeline's dimensions so rings can be placed before
                // the image loads. They are keyed on photoUri, so a new photo drops the size
                // measured for the old one.
                var actualPhotoWidth by remember(photoUri) { mutableFloatStateOf(orientedDimensions.width.toFloat()) }
                var actualPhotoHeight by remember(photoUri) { mutableFloatStateOf(orientedDimensions.height.toFloat()) }

                val imageSrc: Any = remember(photoUri) {
                    if (photoUri.startsWith("http") || photoUri.startsWith("content://") || photoUri.startsWith("file://")) {
                        photoUri
                    } else {
                        File(photoUri)
                    }
                }

                AsyncImage(
                    model = imageSrc,
                    contentDescription = "Your Skin Photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    onSuccess = { state ->
                        val drawable = state.result.drawable
                        if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                            // Drawables without a fixed size report a non-positive intrinsic size,
                            // so the guard keeps the starting dimensions in that case. Setting
                            // these state values recomposes the box and recomputes the projection
                            // with the loaded image's size.
                            actualPhotoWidth = drawable.intrinsicWidth.toFloat()
                            actualPhotoHeight = drawable.intrinsicHeight.toFloat()
                        }
                    }
                )

                // Same fit rule as ContentScale.Fit: the smaller scale wins so the whole photo is
                // visible. Container 1000x1250 px, photo 3000x4000: ratios 0.333 and 0.3125, so
                // fitRatio is 0.3125 and the visible photo is 937.5x1250. Only the photo's
                // proportions matter, because scaling both sides by k scales fitRatio by 1/k, so a
                // downsampled decode gives the same visible rectangle.
                val fitRatio = min(containerWidth / actualPhotoWidth, containerHeight / actualPhotoHeight)
                val visibleWidth = actualPhotoWidth * fitRatio
                val visibleHeight = actualPhotoHeight * fitRatio
                // Centering offsets: in the example above, X is (1000 - 937.5) / 2 = 31.25 and Y
                // is 0. Boxes are projected into this visible rectangle, not the whole container,
                // so rings do not drift into the letterbox bands.
                val photoOffsetX = (containerWidth - visibleWidth) / 2f
                val photoOffsetY = (containerHeight - visibleHeight) / 2f
                // Extra touch slop added to every ring's radius in the hit test, so small rings
                // are still easy to tap.
                val tapTolerancePx = with(density) { 24.dp.toPx() }

                // Rings and tap handling exist only while the overlay is on. Turning it off
                // removes the Canvas, so taps on the photo then select nothing.
                if (showOverlay && lesions.isNotEmpty()) {
                    // pointerInput is keyed on the lesions and on the fit geometry. When the photo
                    // size or frame changes, the gesture block restarts with the new values
                    // instead of testing taps against old ring positions.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(lesions, photoOffsetX, photoOffsetY, visibleWidth, visibleHeight) {
                                detectTapGestures { tapOffset ->
                                    val minRadiusPx = with(density) { 14.dp.toPx() }
                                    // The last lesion in list order whose padded circle contains
                                    // the tap wins when rings overlap, as it is drawn on top. A
                                    // tap that hits no ring leaves the selection unchanged.
                                    lesions.lastOrNull { lesion ->
                                        val projected = CanonicalImagePipeline.projectNormalizedBoxToCanvas(
                                            lesion.box2d,
                                            visibleWidth,
                                            visibleHeight,
                                            photoOffsetX,
                                            photoOffsetY,
                                            minRadiusPx
                                        )
                                        val dx = tapOffset.x - projected.centerX
                                        val dy = tapOffset.y - projected.centerY
                                        // Circle test on squared distances, which needs no square
                                        // root. With radius 20 px and tolerance 60 px (24dp at
                                        // density 2.5), the hit radius is 80. A tap 50 px right
                                        // and 60 px down gives 2500 + 3600 = 6100, not more than
                                        // 6400, so it hits.
                                        val hitRadius = projected.radius + tapTolerancePx
                                        dx * dx + dy * dy <= hitRadius * hitRadius
                                    }?.let { matchedLesion ->
                                        onSelectLesion(matchedLesion)
                                    }
                                }
                            }
                    ) {
                        // Rings are drawn in list order, so later lesions paint over earlier ones.
                        // The tap test above relies on this order when rings overlap.
                        lesions.forEach { lesion ->
                            val isSelected = selectedLesion?.id == lesion.id
                            
                            // Called with the same geometry and the same 14dp last argument as the
                            // tap handler, so the drawn ring and its hit circle share a center and
                            // base radius.
                            val projected = CanonicalImagePipeline.projectNormalizedBoxToCanvas(
                                lesion.box2d,
                                visibleWidth,
                                visibleHeight,
                                photoOffsetX,
                                photoOffsetY,
                                with(density) { 14.dp.toPx() }
                            )
                            
                            // Each ring's color depends only on severity grade, so it matches the
                            // chip dot and the detail card for the same lesion.
                            val lesionColor = getLesionColor(lesion.severityGrade)

                            // 1. Outer high contrast drop shadow boundary ring
                            drawCircle(
                                color = Color.Black.copy(alpha = 0.55f),
                                radius = projected.radius,
                                center = Offset(projected.centerX, projected.centerY),
                                style = Stroke(width = (if (isSelected) 4.5f else 3.2f).dp.toPx())
                            )

                            // 2. Translucent colored fill
                            drawCircle(
                                color = lesionColor.copy(alpha = if (isSelected) 0.35f else 0.18f),
                                radius = projected.radius,
                                center = Offset(projected.centerX, projected.centerY)
                            )

                            // 3. Colored ring border
                            drawCircle(
                                color = lesionColor,
                                radius = projected.radius,
                                center = Offset(projected.centerX, projected.centerY),
                                style = Stroke(width = (if (isSelected) 3.dp else 1.8f.dp).toPx())
                            )

                            // 4. Dashed white halo around the selected ring
                            if (isSelected) {
                                // The halo sits 6dp outside the ring. Dash intervals are in
                                // pixels: 12 on, 8 off, whatever the density.
                                drawCircle(
                                    color = Color.White,
                                    radius = projected.radius + 6.dp.toPx(),
                                    center = Offset(projected.centerX, projected.centerY),
                                    style = Stroke(
                                        width = 2.dp.toPx(),
                                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f))
                                    )
                                )
                            }
                        }
                    }
                } else if (lesions.isEmpty()) {
                    // Clean skin map overlay message card
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(20.dp)
                            .background(Color.Black.copy(alpha = 0.70f), RoundedCornerShape(16.dp))
                            .border(1.dp, forestPrimary.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                            .padding(horizontal = 18.dp, vertical = 12.dp),
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                            Text(
                                text = "✨ Calm & Clear Skin",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(3.dp))
                            Text(
                                text = "No active breakout spots detected",
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                // Same condition as the Canvas, so the tap hint shows only when there are rings to
                // tap.
                if (showOverlay && lesions.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .align(androidx.compose.ui.Alignment.BottomCenter)
                            .padding(bottom = 10.dp)
                            .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        contentAlignment = androidx.compose.ui.Alignment.TopStart
                    ) {
                        Text(
                            text = "Tap any ring to inspect skin advice",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }

        // The chip row hides with the overlay. While it is hidden, a selection change still runs
        // the scroll effect on the shared list state.
        if (showOverlay && lesions.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            
            LazyRow(
                state = scrollState,
                contentPadding = PaddingValues(horizontal = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip per lesion in list order, so chip indexes match the indexes the scroll
                // effect computes.
                items(lesions) { item ->
                    val isSelected = selectedLesion?.id == item.id
                    val color = getLesionColor(item.severityGrade)
                    
                    // Clicking a chip always selects its lesion. Clicking the chip that is already
                    // selected does not clear the selection; only the card's close button does
                    // that.
                    Surface(
                        modifier = Modifier.clickable { onSelectLesion(item) },
                        shape = RoundedCornerShape(12.dp),
                        color = if (isSelected) color.copy(alpha = 0.14f) else cardSurface,
                        border = BorderStroke(1.5.dp, if (isSelected) color else cardBorder),
                        shadowElevation = if (isSelected) 2.dp else 0.dp
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(color)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = item.regionDisplayName,
                                color = if (isSelected) textPrimary else textSecondary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }

        // Inline transitioning lesion details panel under the photo
        AnimatedVisibility(
            visible = selectedLesion != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The let gives a non-null lesion for the card. The fade plays as selectedLesion
            // switches between null and non-null.
            selectedLesion?.let { safeLesion ->
                Spacer(Modifier.height(12.dp))
                // Closing the card reports null through the same callback used for selection, so
                // the caller clears the selection and the ring highlight, chip highlight and card
                // all update together.
                ClinicalLesionDetailCard(
                    lesion = safeLesion,
                    onDismiss = { onSelectLesion(null) }
                )
            }
        }
    }
}

/**
 * Inline detail card for the selected lesion, shown under the photo.
 */
@Composable
fun ClinicalLesionDetailCard(
    lesion: DetectedSkinLesion,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Same grade-to-color mapping as the ring and chip, used here at lower alpha for the border
    // and the grade pill.
    val severityColor = getLesionColor(lesion.severityGrade)

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cardSurface,
        border = BorderStroke(1.5.dp, severityColor.copy(alpha = 0.4f)),
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Title row with close cross
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(10.dp).clip(CircleShape).background(severityColor)
                    )
                    Spacer(Modifier.width(8.dp))
                    // The title joins the region name and the lesion name with a bullet. Long
                    // titles wrap inside the left side of the row.
                    Text(
                        text = "${lesion.regionDisplayName} • ${lesion.displayName}",
                        color = textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The button is fixed at 28dp, so the icon sits in a small touch target at the end
                // of the title row.
                IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        tint = textSecondary,
                        modifier = Modifier.size(15.dp)
                    )
                }
            }

            // Grade tag pill
            Row(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(severityColor.copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The pill shows severityLabel as given and is colored by the grade, so the label
                // text and color come from two separate fields.
                Text(
                    text = lesion.severityLabel,
                    color = severityColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(Modifier.height(10.dp))

            // Human explanation
            Text(
                text = lesion.clinicalDescription,
                color = textPrimary,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )

            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = dividerSubtle)
            Spacer(Modifier.height(10.dp))

            // Targeted active core treatment choice tag
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(
                    text = "Recommended Active: ",
                    color = textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = lesion.primaryActive,
                    color = forestPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(6.dp))

            // Morning / Evening specialized routine details
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                Text(
                    text = "☀️ Morning: ",
                    color = morningSun,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = lesion.amAction,
                    color = textPrimary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                Text(
                    text = "🌙 Evening: ",
                    color = nightMoon,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = lesion.pmAction,
                    color = textPrimary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }

            // isNotBlank means an empty or whitespace-only warning shows no banner. The banner
            // colors are fixed and do not depend on severity.
            if (lesion.contraindicationWarning.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFFEF2F2))
                        .border(1.dp, Color(0xFFFCA5A5), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = Color(0xFFDC2626)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = lesion.contraindicationWarning,
                        color = Color(0xFF991B1B),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Grades 1 to 4 each get their own color. Any other grade, including 0, negatives or values above
 * 4, falls through to one shared fallback color, so unexpected grades still draw a visible ring.
 */
internal fun getLesionColor(grade: Int): Color = when (grade) {
    1 -> Color(0xFFEAB308)
    2 -> Color(0xFFF97316)
    3 -> Color(0xFFEF4444)
    4 -> Color(0xFF991B1B)
    else -> Color(0xFF8B5CF6)
}
