/*
 * Normalizes a gallery image into a canonical file, then writes its URI and the current scan angle
 * into the pending-capture state on the main thread. If normalization throws, the original picked
 * URI is used instead.
 */
package com.example.facedoctor.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.facedoctor.data.clinical.CanonicalImagePipeline
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun galleryPickerSave(
    context: Context,
    uri: Uri,
    currentAngle: MutableState<ScanAngle>,
    pendingCapturedUri: MutableState<String?>,
    pendingCapturedAngle: MutableState<ScanAngle?>,
) {
    val canonicalFile: File? = try {
        // The file name prefix comes from the lowercased angle name, so an angle named LEFT gives
        // gallery_left.
        CanonicalImagePipeline.normalizeToCanonicalFile(
            context,
            uri,
            "gallery_${currentAngle.value.name.lowercase()}"
        )
    } catch (_: Exception) {
        null
    }
    // Falls back to the picked URI when normalization fails
    val finalUriString = (canonicalFile?.let { Uri.fromFile(it) } ?: uri).toString()
    // The state writes are switched onto the main dispatcher, whatever dispatcher the caller used
    // for normalization.
    withContext(Dispatchers.Main) {
        pendingCapturedUri.value = finalUriString
        pendingCapturedAngle.value = currentAngle.value
    }
}
