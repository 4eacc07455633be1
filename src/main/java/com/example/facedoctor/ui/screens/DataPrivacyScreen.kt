/*
 * Renders a scrolling privacy page built from three cards: a fixed table of kinds of data and
 * where each is kept, a masked field for saving a Gemini API key, and a delete button. The delete
 * button only opens a confirmation dialog, and confirming it wipes storage and then leaves the
 * screen. Whether a key is set is read from PersistentSkinStorage once, when the screen first
 * composes. After that, only this screen's save handler changes that flag.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import com.example.facedoctor.ui.components.FaceDoctorCard
import com.example.facedoctor.ui.components.ForestButton

/**
 * One red shared by the delete button's text and the dialog's Delete action, so both read as the
 * same destructive step.
 */
private val DeleteRed = Color(0xFFDC2626)

/**
 * Pairs of (kind of data, where it is kept), drawn in this order as two-column rows in the first
 * card; adding a pair adds a row.
 */
private val keptOnDevice = listOf(
    "Scans and face photos" to "in the app's private storage",
    "Intake quiz and follow-up answers" to "app preferences",
    "Profile and membership" to "app preferences",
    "Chat with Dr. Shruti Shah" to "app preferences",
    "Routine streak" to "app preferences"
)

@Composable
fun DataPrivacyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the typed key across recompositions; the secure field masks it, and the save handler
    // reads it and then empties it.
    val keyInput = rememberTextFieldState()
    // Seeded from storage once and kept by remember. A stored key that is blank, such as
    // whitespace only, counts as no key. After this first read, only the save handler below sets
    // it.
    var hasKey by remember { mutableStateOf(PersistentSkinStorage.getGeminiApiKey(context).isNotBlank()) }
    // Starts false, so deleting always takes two taps: the outlined button, then the dialog's
    // Delete.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // System-bar insets come before verticalScroll, so they stay fixed outside the scrolled area.
    // The 20/16dp padding comes after it, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        IconButton(onClick = onBack) { backArrowIcon() }
        Text("Data privacy", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)

        FaceDoctorCard(title = "Kept on this device") {
            // Each pair is split into its label and its place. The label's weight(1f) takes the
            // spare width, which pushes the place text to the row's end at its natural width.
            keptOnDevice.forEach { (what, where) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                    Text(what, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text(where, color = textSecondary, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Your photos, profile and chat are sent to the Gemini model service only when a model key is set below. " +
                    "Without a key, skin analysis and the doctor's answers run on this device.",
                color = textSecondary,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }

        FaceDoctorCard(title = "Model key") {
            // Chooses the sentence from hasKey, so it switches to the key-set wording right after
            // a save without reading storage again.
            Text(
                if (hasKey) "A key is set: analysis and chat use the model service." else "No key set: everything stays on this device.",
                color = textSecondary,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))
            OutlinedSecureTextField(
                state = keyInput,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Gemini API key") },
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = forestPrimary, unfocusedBorderColor = cardBorder)
            )
            Spacer(Modifier.height(10.dp))
            // enabled uses isNotBlank, so whitespace-only input can't be saved. A tap passes the
            // text as typed, sets hasKey and clears the field, which disables the button until new
            // text is typed.
            ForestButton(
                label = "Save key",
                onClick = {
                    PersistentSkinStorage.saveGeminiApiKey(context, keyInput.text.toString())
                    hasKey = true
                    keyInput.clearText()
                },
                enabled = keyInput.text.isNotBlank()
            )
        }

        FaceDoctorCard(title = "Delete your data") {
            Text(
                "Removes your scans, photos, quiz, profile, chat, streak and model key from this device.",
                color = textSecondary,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))
            // Nothing is deleted here; the tap only raises showDeleteDialog, and the dialog below
            // does the work.
            OutlinedButton(
                onClick = { showDeleteDialog = true },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = DeleteRed)
            ) {
                Text("Delete all data", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Placed after the Column so it sits outside the scrolled layout. Dismissing it by back or an
    // outside tap only hides it, the same as Cancel.
    if (showDeleteDialog) {
        // In the confirm handler, the flag is cleared first, then clearAllData runs, then onBack
        // leaves the screen, so the wipe finishes before navigation starts.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Delete all data?") },
            text = { Text("This permanently removes everything FaceDoctor keeps on this device.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    PersistentSkinStorage.clearAllData(context)
                    onBack()
                }) { Text("Delete", color = DeleteRed) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancel", color = textSecondary) }
            }
        )
    }
}
