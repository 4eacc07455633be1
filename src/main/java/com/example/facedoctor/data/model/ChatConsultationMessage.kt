/*
 * One chat message; unless given, each instance gets a random UUID id and a millisecond timestamp
 * from its construction time.
 */
package com.example.facedoctor.data.model

import java.util.UUID

data class ChatConsultationMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
)
