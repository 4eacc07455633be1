/*
 * On dispose, unbinds all use cases from the process camera provider, but only when its future has
 * already completed.
 */
package com.example.facedoctor.ui.screens

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

internal class CameraProviderDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        try {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // Checking isDone first keeps get() from blocking while the provider is still
            // initializing.
            if (providerFuture.isDone) {
                // Any exception from fetching or unbinding is swallowed, so none propagates out of
                // dispose.
                providerFuture.get().unbindAll()
            }
        } catch (_: Exception) {
        }
    }
}
