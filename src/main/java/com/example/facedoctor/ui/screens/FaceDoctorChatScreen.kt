/*
 * Runs a chat with the doctor persona. Stored messages from PersistentSkinStorage.chatFlow appear
 * as bubbles in a lazy list, followed by a typing row while a reply is pending. Text from the
 * input field and taps on the quick chips both go through one send lambda. It trims the text,
 * stores the user message, clears the field, sets isSending and gathers the latest scan and
 * matched product names. It then launches sendDoctorMessage in the screen's coroutine scope.
 * isSending is shared by the send guard, the typing row, the auto-scroll effect and the enabled
 * state of the send and clear buttons.
 */
package com.example.facedoctor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.facedoctor.R
import com.example.facedoctor.data.model.ChatConsultationMessage
import com.example.facedoctor.data.repository.PersistentSkinStorage
import com.example.facedoctor.data.repository.SkinRepository
import com.example.facedoctor.theme.backgroundPorcelain
import com.example.facedoctor.theme.cardBorder
import com.example.facedoctor.theme.cardSurface
import com.example.facedoctor.theme.forestPrimary
import com.example.facedoctor.theme.textPrimary
import com.example.facedoctor.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Emoji and question pairs for the chip row; the whole list goes to FaceDoctorChatChipItem
 * together with the send lambda.
 */
private val quickTemplateChips = listOf(
    QuickTemplateChip("⏳", "How long until I see results?"),
    QuickTemplateChip("🍫", "Do sugar and dairy cause my acne?"),
    QuickTemplateChip("😔", "I feel insecure about my skin"),
    QuickTemplateChip("🤏", "Is it okay to squeeze a whitehead?"),
    QuickTemplateChip("🧴", "What should my daily routine be?")
)

@Composable
fun FaceDoctorChatScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages by PersistentSkinStorage.chatFlow.collectAsState()
    val quiz by PersistentSkinStorage.quizFlow.collectAsState()
    // userProfile and followUp stay as State objects rather than delegated values, because they
    // are handed to sendDoctorMessage as State.
    val userProfile = SkinRepository.userProfile.collectAsState()
    val followUp = PersistentSkinStorage.followUpFlow.collectAsState()
    // A MutableState object rather than a delegated var, because the holder itself is passed to
    // sendDoctorMessage at launch.
    val isSending = remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The send@ label lets the guard return from the lambda alone. For example, "  hi  " is sent
    // as "hi", while "   " trims to empty and stores nothing. Any call made while isSending is
    // true also returns, so send refuses new text until isSending is false again.
    val send: (String) -> Unit = send@{ raw ->
        val text = raw.trim()
        if (text.isEmpty() || isSending.value) return@send
        // The user message is saved before isSending is set or the request starts, so it is stored
        // even if the reply later fails.
        PersistentSkinStorage.saveChatMessage(context, ChatConsultationMessage(sender = "user", text = text))
        input = ""
        isSending.value = true
        // The scan, the quiz and followUp.value are read at send time, and each product pair is
        // reduced to its first element before launch.
        val latest = PersistentSkinStorage.getLatestScan()
        val products = SkinRepository.getPersonalizedProducts(latest, quiz, followUp.value).map { it.first }
        scope.launch { sendDoctorMessage(latest, products, context, userProfile, followUp, isSending) }
    }

    // Reruns when the message count or isSending changes and scrolls to the last item. With 5
    // messages and a reply pending, the target is 5+1-1 = 5, the typing row. With 5 messages and
    // none pending, it is 4. With no messages and none pending, -1 is raised to 0.
    LaunchedEffect(messages.size, isSending.value) {
        listState.animateScrollToItem((messages.size + (if (isSending.value) 1 else 0) - 1).coerceAtLeast(0))
    }

    // imePadding lifts the input row above the keyboard. The message list's weight(1f) takes the
    // leftover height, so the header, chip row and input row keep their size.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPorcelain)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { backArrowIcon() }
            DoctorAvatar(40)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Dr. Shruti Shah", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Dermatologist • English, Hindi, Hinglish", color = textSecondary, fontSize = 12.sp)
            }
            // Clearing is disabled while a reply is pending.
            IconButton(onClick = { PersistentSkinStorage.clearChat(context) }, enabled = !isSending.value) {
                Icon(Icons.Outlined.DeleteOutline, contentDescription = "Clear chat", tint = textSecondary)
            }
        }
        HorizontalDivider(color = cardBorder)

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("chatMessages"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Message ids serve as stable keys so rows keep their identity as the list changes.
            // LazyColumn rejects duplicate keys, so ids must be unique.
            items(messages, key = { it.id }) { ChatBubble(it) }
            if (isSending.value) {
                // The typing row's fixed key "sending" has to differ from every message id for the
                // same reason.
                item(key = "sending") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DoctorAvatar(28)
                        Spacer(Modifier.width(8.dp))
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = forestPrimary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Dr. Shruti Shah is typing…", color = textSecondary, fontSize = 12.sp)
                    }
                }
            }
        }

        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips are laid out by index. Each is drawn by invoking what FaceDoctorChatChipItem
            // returns with this item scope and the index. Because they share the send lambda, chip
            // taps get the same trimming and isSending guard as typed text.
            items(quickTemplateChips.size) { FaceDoctorChatChipItem(quickTemplateChips, send)(this, it) }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // maxLines = 4 lets the field grow to four lines and then scroll inside itself.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ask Dr. Shruti Shah…", fontSize = 14.sp) },
                shape = RoundedCornerShape(24.dp),
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = forestPrimary,
                    unfocusedBorderColor = cardBorder,
                    focusedContainerColor = cardSurface,
                    unfocusedContainerColor = cardSurface
                )
            )
            Spacer(Modifier.width(8.dp))
            // enabled repeats send's checks so the button looks disabled. send still checks the
            // same conditions itself, since chips call it directly.
            IconButton(
                onClick = { send(input) },
                enabled = input.isNotBlank() && !isSending.value,
                modifier = Modifier.clip(CircleShape).background(forestPrimary)
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color.White)
            }
        }
    }
}

/**
 * Takes the size as an Int of dp. Crop fills the square before the circle clip, so the picture has
 * no empty bands.
 */
@Composable
private fun DoctorAvatar(sizeDp: Int) {
    Image(
        painter = painterResource(R.drawable.dr_shruti_shah),
        contentDescription = "Dr. Shruti Shah",
        modifier = Modifier.size(sizeDp.dp).clip(CircleShape),
        contentScale = ContentScale.Crop
    )
}

/**
 * Only sender "user" is drawn as the user's bubble, on the right in the primary color. Any other
 * sender value is drawn as the doctor's bubble, on the left with the avatar and a bordered card
 * surface.
 */
@Composable
private fun ChatBubble(message: ChatConsultationMessage) {
    val fromUser = message.sender == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        if (!fromUser) {
            DoctorAvatar(28)
            Spacer(Modifier.width(8.dp))
        }
        // The 4dp corner sits at the bottom on the speaker's side, bottomEnd for the user and
        // bottomStart for the doctor, which gives each bubble a tail. widthIn(max = 280.dp) makes
        // long text wrap. The test tags tell the two kinds apart.
        Surface(
            modifier = Modifier.widthIn(max = 280.dp).testTag(if (fromUser) "userBubble" else "doctorBubble"),
            shape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 16.dp,
                bottomStart = if (fromUser) 16.dp else 4.dp, bottomEnd = if (fromUser) 4.dp else 16.dp
            ),
            color = if (fromUser) forestPrimary else cardSurface,
            border = if (fromUser) null else BorderStroke(1.dp, cardBorder)
        ) {
            Text(
                text = message.text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (fromUser) Color.White else textPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }
    }
}
