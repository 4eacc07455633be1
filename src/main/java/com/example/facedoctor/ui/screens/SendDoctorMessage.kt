/*
 * Fetches a doctor reply for the saved chat and stores it as a doctor message in persistent
 * storage. The whole stored history goes to askDrShrutiShah along with the current profile,
 * follow-up answers, latest scan and products. If anything throws, a fixed fallback text is saved
 * instead. In every case isSending is cleared at the end.
 */
package com.example.facedoctor.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.facedoctor.data.model.ChatConsultationMessage
import com.example.facedoctor.data.model.ClinicalFollowUpAnswers
import com.example.facedoctor.data.model.RecommendedProduct
import com.example.facedoctor.data.model.ScanAnalysisRecord
import com.example.facedoctor.data.model.UserProfile
import com.example.facedoctor.data.network.askDrShrutiShah
import com.example.facedoctor.data.repository.PersistentSkinStorage

suspend fun sendDoctorMessage(
    latestScan: ScanAnalysisRecord?,
    recommendedProducts: List<RecommendedProduct>,
    context: Context,
    userProfile: State<UserProfile>,
    followUpAnswers: State<ClinicalFollowUpAnswers>,
    isSending: MutableState<Boolean>
) {
    try {
        // Only stored messages are sent, so the user's new message must already be saved before
        // this call for the doctor to see it.
        val allHistory = PersistentSkinStorage.getChatHistory()
        val reply = askDrShrutiShah(
            messages = allHistory,
            userProfile = userProfile.value,
            latestScan = latestScan,
            followUpAnswers = followUpAnswers.value,
            recommendedProducts = recommendedProducts
        )
        PersistentSkinStorage.saveChatMessage(
            context,
            ChatConsultationMessage(sender = "doctor", text = reply)
        )
    } catch (e: Exception) {
        // Fallback reply when the doctor request fails
        PersistentSkinStorage.saveChatMessage(
            context,
            ChatConsultationMessage(
                sender = "doctor",
                text = "Hello! Sahi routine aur consistency se 2-4 weeks me acne calm ho jayega. Apni morning & night routine follow karte rahiye!"
            )
        )
    } finally {
        // This sits in finally so the flag resets after a reply, after the fallback, and even if
        // saving the fallback throws.
        isSending.value = false
    }
}
