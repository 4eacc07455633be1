/*
 * Waits 1400 ms, activates premium in the repository, then clears the processing flag and marks
 * payment successful.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.runtime.MutableState
import com.example.facedoctor.data.repository.SkinRepository
import kotlinx.coroutines.delay

internal suspend fun activatePremiumAfterDelay(
    isProcessingPayment: MutableState<Boolean>,
    isPaymentSuccess: MutableState<Boolean>,
) {
    // delay is cancellable, so cancelling the calling coroutine here leaves premium inactive and
    // both flags unchanged.
    delay(1400)
    SkinRepository.activatePremium()
    isProcessingPayment.value = false
    isPaymentSuccess.value = true
}
