/*
 * Handles the CameraX save callback. After a capture is written to the raw file, it normalizes
 * that file on the IO dispatcher and then publishes the resulting URI and the angle to the
 * pending-capture state on the main thread, clearing the capturing flag at the same time. If
 * normalization throws, the raw file is published instead. On a capture error, the flag is cleared
 * and a toast shows the message.
 */
package com.example.facedoctor.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import com.example.facedoctor.data.clinical.CanonicalImagePipeline
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ImageSavedCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val rawPhotoFile: File,
    private val currentAngle: MutableState<ScanAngle>,
    private val isCapturing: MutableState<Boolean>,
    private val pendingCapturedUri: MutableState<String?>,
    private val pendingCapturedAngle: MutableState<ScanAngle?>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // The work is launched in the given scope, so cancelling that scope abandons it before any
        // state is updated.
        scope.launch(Dispatchers.IO) {
            val finalPhotoFile = try {
                val canonicalFile = CanonicalImagePipeline.normalizeToCanonicalFile(
                    context,
                    Uri.fromFile(rawPhotoFile),
                    "scan_${currentAngle.value.name.lowercase()}"
                )
                // The raw capture is dropped once a separate canonical copy exists
                if (rawPhotoFile.exists() && rawPhotoFile != canonicalFile) {
                    rawPhotoFile.delete()
                }
                canonicalFile
            } catch (_: Exception) {
                // On this path the raw file is kept, because deletion only follows a successful
                // normalization.
                rawPhotoFile
            }
            val uriString = Uri.fromFile(finalPhotoFile).toString()
            withContext(Dispatchers.Main) {
                // The capturing flag is cleared in the same main-thread block that publishes the
                // result.
                isCapturing.value = false
                pendingCapturedUri.value = uriString
                pendingCapturedAngle.value = currentAngle.value
            }
        }
    }


    override fun onError(exception: ImageCaptureException) {
        // No pending URI or angle is written on error, so any earlier pending values stay as they
        // were.
        isCapturing.value = false
        Toast.makeText(context, "Camera capture error: ${exception.message}. Please try again.", Toast.LENGTH_LONG).show()
    }
}
