/*
 * Shows a progress screen while a face photo, plus optional right and left cheek photos, is copied
 * to local storage, sent to DirectGeminiVisionService.analyzePhoto with the quiz answers and any
 * baseline scan, and the returned record is saved. A LaunchedEffect keyed on a retry counter runs
 * these steps in order and raises an integer progress value at fixed points. An animated copy of
 * that value drives a four-step checklist, the circular indicator and the final button. Any thrown
 * exception stops the run and swaps the indicator for an error card, whose retry button bumps the
 * counter to rerun the whole pipeline. On success, the new record's id goes to onAnalysisFinished
 * after a short pause.
 */
package com.example.facedoctor.ui.screens

import android.content.Context
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.model.BlurryImageException
import com.example.facedoctor.data.model.NoFaceDetectedException
import com.example.facedoctor.data.model.PoorLightingException
import com.example.facedoctor.data.network.DirectGeminiVisionService
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.AnalysisCheckItem
import com.example.facedoctor.ui.components.CircularAnalysisProgress
import com.example.facedoctor.ui.components.ForestButton
import com.example.facedoctor.ui.components.SecondaryButton
import kotlinx.coroutines.delay

// ─────────────────────────────────────────────────────────────────────
// ANALYZING SCREEN — MULTIMODAL AI ANALYSIS
// ─────────────────────────────────────────────────────────────────────
@Composable
fun AnalyzingScreen(
    photoUri: String = "",
    rightCheekUri: String = "",
    leftCheekUri: String = "",
    onAnalysisFinished: (String) -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is captured once here and passed to every storage and analysis call inside the
    // effect.
    val context = LocalContext.current
    
    // Progress states mimicking clinical steps
    var progress by remember { mutableIntStateOf(18) }
    // The UI reads this animated value rather than progress itself, so it trails each jump by up
    // to 500 ms. For example, when progress goes from 60 to 85, the count passes through 61..84,
    // and the third checklist item stays active until it reaches 85.
    val animatedProgress by animateIntAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 500),
        label = "progressCounter"
    )
    
    // A non-null message switches the screen to the error card, hides the bottom button and clears
    // isActive on every checklist item.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // This flag picks the red "No Face Detected" styling and hides the retry button, leaving only
    // the retake option.
    var isNoFaceError by remember { mutableStateOf(false) }
    // This stays empty until saveScanRecord returns. The bottom button checks it, so a tap can
    // never navigate with a blank id.
    var createdScanId by remember { mutableStateOf("") }
    
    // Retry trigger state
    var retryCount by remember { mutableIntStateOf(0) }

    // Collect quizData flow
    val quizData by PersistentSkinStorage.quizFlow.collectAsState()

    // Execute the analysis pipeline
    LaunchedEffect(retryCount) {
        // The reset runs on every launch, so a retry starts from a clean state instead of showing
        // the previous error.
        errorMessage = null
        isNoFaceError = false
        // From the starting 18, each progress value (35, 60, 85, 100) is a threshold in the
        // checklist below. Changing one here means changing the matching isDone/isActive ranges too.
        progress = 18
        
        // init is called before the baseline is read, so getBaselineScan sees storage that has
        // been set up with this context.
        PersistentSkinStorage.init(context)
        // The baseline is read once per run and passed to the analysis. A null value means this is
        // the user's first scan.
        val baseline = PersistentSkinStorage.getBaselineScan()
        
        // 1. Initial framing step delay
        delay(300)
        // This moves the first checklist item from active to done once the animation passes 35.
        progress = 35
        
        // The three specific exceptions must stay ahead of the general Exception catch, or it would
        // take them first and a missing face would never set isNoFaceError.
        try {
            // 2. Persist session images to local files
            val mainPath = PersistentSkinStorage.persistPhotoFile(context, photoUri)
            // Cheek photos are optional. A blank URI gives a null path, and analyzePhoto receives
            // that null for the missing angle.
            val rightPath = if (rightCheekUri.isNotBlank()) PersistentSkinStorage.persistPhotoFile(context, rightCheekUri) else null
            val leftPath = if (leftCheekUri.isNotBlank()) PersistentSkinStorage.persistPhotoFile(context, leftCheekUri) else null
            
            // These delays only pace the checklist so each step stays visible. The work itself
            // does not wait on them.
            delay(350)
            progress = 60
            
            // 3. Multimodal analysis
            val record = DirectGeminiVisionService.analyzePhoto(
                context = context,
                photoUriString = mainPath,
                quizData = quizData,
                baselineScan = baseline,
                rightCheekUriString = rightPath,
                leftCheekUriString = leftPath
            )
            // The jump to 85 comes only after analyzePhoto returns, so the third item stays active
            // for as long as the analysis call takes.
            progress = 85
            
            delay(300)
            // 4. Persist result to local history
            PersistentSkinStorage.saveScanRecord(context, record)
            // The id is set before progress reaches 100, so by the time the button is enabled it
            // already holds a real id.
            createdScanId = record.id
            progress = 100
            
            // Success delay before navigating to detail report
            delay(500)
            // Navigation happens on its own after the 500 ms pause. The enabled button lets the
            // user leave during that pause with the same id.
            onAnalysisFinished(record.id)
            
        } catch (e: PoorLightingException) {
            // The flag is cleared explicitly so lighting and blur errors get the amber card and
            // keep the retry option.
            isNoFaceError = false
            // Each catch falls back to a fixed message when the exception has no message of its
            // own, so errorMessage is always non-null after a failure.
            errorMessage = e.message ?: "Lighting is not optimal for scanning. Please scan in natural room light."
        } catch (e: BlurryImageException) {
            isNoFaceError = false
            errorMessage = e.message ?: "Image is blurry or out of focus. Please hold steady and retake."
        } catch (e: NoFaceDetectedException) {
            // This is the only branch that sets the flag, which removes the retry button for this
            // error.
            isNoFaceError = true
            errorMessage = e.message ?: "No human face detected in the photo. Please retake with your face centered and well lit."
        } catch (e: Exception) {
            // Any other failure leaves isNoFaceError at the false set at the start of the run, so
            // it gets the amber card with retry.
            errorMessage = e.message ?: "Could not complete clinical analysis. Please check your internet connection."
        }
    }

    // This read runs on every recomposition, separate from the effect's copy, and picks the
    // headline and the last two checklist labels.
    val baseline = PersistentSkinStorage.getBaselineScan()
    // If either cheek URI is present, the labels and subtitle switch to the multi-angle wording.
    val isMultiAngle = rightCheekUri.isNotBlank() || leftCheekUri.isNotBlank()

    // List checklist based on actual states
    val checks = listOf(
        AnalysisCheckItem(
            label = if (isMultiAngle) "Verifying facial contours & 3-angle alignment" else "Detecting facial boundaries & lighting",
            isDone = animatedProgress >= 35,
            isActive = animatedProgress < 35 && errorMessage == null
        ),
        AnalysisCheckItem(
            label = if (isMultiAngle) "360° cross-examination of pores, cheeks & jawline" else "Examining real pores, tone and blemishes",
            isDone = animatedProgress >= 60,
            isActive = animatedProgress in 35..59 && errorMessage == null
        ),
        AnalysisCheckItem(
            label = if (baseline == null) "Calibrating age & demographic cohort" else "Comparing with baseline scan",
            isDone = animatedProgress >= 85,
            isActive = animatedProgress in 60..84 && errorMessage == null
        ),
        AnalysisCheckItem(
            label = if (baseline == null) "Establishing unified 3D-verified skin profile" else "Updating weekly progress metrics",
            isDone = animatedProgress >= 100,
            isActive = animatedProgress in 85..99 && errorMessage == null
        )
    )

    // The column holds the back button, headline, then either the error card or the progress
    // indicator, with the bottom action pushed down by a weighted spacer.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Go Back Icon ──────────────────────────────────────────────
        IconButton(onClick = onBackClick) {
            backArrowIcon()
        }

        Spacer(modifier = Modifier.height(16.dp))

        // ── Status Headline ───────────────────────────────────────────
        Text(
            text = if (baseline == null) "Building your skin map" else "Analyzing your skin update",
            color = textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The subtitle only reflects whether cheek photos were supplied, not how far the run has
        // got.
        Text(
            text = if (isMultiAngle) {
                "Gemini Multimodal AI is cross-examining 3 angles (Center • Right • Left Cheek)..."
            } else {
                "AI vision is analyzing your photo and calibrating your routine..."
            },
            color = textSecondary,
            fontSize = 13.sp
        )

        Spacer(modifier = Modifier.height(32.dp))

        // ── Guardrail Errors OR Spinning Circle Drawing ─────────────────
        if (errorMessage != null) {
            // Show Error Card
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = cardSurface,
                border = BorderStroke(1.dp, cardBorder)
            ) {
                // The error card centers its icon, title, message and buttons inside one padded
                // column.
                Column(
                    modifier = Modifier.padding(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(54.dp)
                            .background(
                                if (isNoFaceError) Color(0xFFFEE2E2) else Color(0xFFFEF3C7), // Red for no face, amber for blur/exposure
                                RoundedCornerShape(16.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon tint pairs with the box background above, red for a missing
                        // face and amber otherwise.
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "Error",
                            modifier = Modifier.size(28.dp),
                            tint = if (isNoFaceError) Color(0xFFDC2626) else Color(0xFFD97706)
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // The title depends only on the flag. The message below carries the specific
                    // reason.
                    Text(
                        text = if (isNoFaceError) "No Face Detected" else "Analysis Interrupted",
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = errorMessage ?: "An unexpected issue occurred.",
                        color = textSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 19.sp
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // Retry increments retryCount, which restarts the LaunchedEffect keyed on it
                    // and reruns every step, including persisting the photos again.
                    if (!isNoFaceError) {
                        ForestButton(
                            label = "Retry Analysis",
                            onClick = { retryCount++ },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                    }

                    // Retake shares onBackClick with the top icon, so both leave this screen the
                    // same way.
                    SecondaryButton(
                        label = "Retake Photo",
                        onClick = onBackClick,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        } else {
            // Circular progress rendering component!
            CircularAnalysisProgress(
                progress = animatedProgress,
                checks = checks,
                statusText = if (animatedProgress < 100) "Analyzing" else "Complete!"
            )
        }

        // The weighted spacer takes up the leftover height, keeping the action button at the
        // bottom whatever the content above measures.
        Spacer(modifier = Modifier.weight(1f))

        // ── Actions ──────────────────────────────────────────────────
        if (errorMessage == null) {
            // The button stays disabled until the animated count reaches 100, not just the raw
            // progress, so it unlocks only once the indicator shows completion.
            ForestButton(
                label = if (animatedProgress < 100) "Analyzing photo..." else "View your skin today",
                onClick = {
                    if (createdScanId.isNotBlank()) {
                        // Tapping is ignored while no scan id exists.
                        onAnalysisFinished(createdScanId)
                    }
                },
                enabled = animatedProgress >= 100
            )
        }

        // This gap keeps the button off the bottom edge, inside the navigation bar padding.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
