/*
 * Holds a chat screen's state, starting as loading with no messages; errors and the incoming call
 * stay null when absent.
 */
package com.beldelor.responder.ui.chat

import com.beldelor.responder.data.ChatMessage
import com.beldelor.responder.hub.IncomingCall

data class ChatUiState(
    val citizenName: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val loading: Boolean = true,
    val loadError: String? = null,
    val sending: Boolean = false,
    val sendError: String? = null,
    val incomingCall: IncomingCall? = null,
)
