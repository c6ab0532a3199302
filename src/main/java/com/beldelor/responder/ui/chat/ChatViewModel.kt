/*
 * Keeps the chat state for one alert and publishes it through state. The list is built from a REST
 * load, live hub messages and send results, and each of these goes through merge. start must run
 * first: it subscribes to the hub streams and loads the list. onShown and onHidden set visibility,
 * and mark-read calls happen only while the screen is visible.
 */
package com.beldelor.responder.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldelor.responder.Graph
import com.beldelor.responder.data.ChatMessage
import com.beldelor.responder.data.SendChatMessageRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A back-and-forth chat with one citizen, scoped to a single alert. */
class ChatViewModel : ViewModel() {
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * Falls back to 0 when there is no session, so a send made then carries user id 0.
     */
    val myUserId: Int get() = Graph.session.current()?.userId ?: 0

    private var alertId = 0
    private var visible = false

    fun start(alertId: Int) {
        // Repeating start with the same id does nothing, so the hub collectors are not duplicated.
        // Because alertId starts at 0, start(0) does nothing at all.
        if (this.alertId == alertId) return
        this.alertId = alertId

        // Look up the citizen's name once; incoming calls are matched against it.
        viewModelScope.launch {
            // If the lookup fails, citizenName stays blank and no incoming call is ever shown.
            runCatching { Graph.api.alert(alertId) }.getOrNull()?.let { alert ->
                _state.update { it.copy(citizenName = alert.citizenName.orEmpty()) }
            }
        }
        viewModelScope.launch { Graph.hub.joinAlert(alertId) }
        viewModelScope.launch {
            Graph.hub.messages.collect { message ->
                if (message.alertApiMessageId != alertId) return@collect
                _state.update { it.copy(messages = merge(it.messages, listOf(message))) }
                // A citizen message that arrives while the screen is hidden stays unread until
                // onShown reloads.
                if (message.isSentByCitizen && visible) markRead()
            }
        }
        viewModelScope.launch {
            Graph.hub.incomingCall.collect { call ->
                val citizen = _state.value.citizenName
                // Only a call from this alert's citizen belongs on this screen.
                if (call.alertId != alertId) return@collect
                // A call that arrives before the name lookup finishes is dropped.
                if (citizen.isBlank()) return@collect
                if (call.callerName.trim().equals(citizen.trim(), ignoreCase = true)) {
                    _state.update { it.copy(incomingCall = call) }
                }
            }
        }
        viewModelScope.launch {
            Graph.hub.callEnded.collect { ended ->
                if (ended == alertId) _state.update { it.copy(incomingCall = null) }
            }
        }
        reload()
    }

    fun onShown() {
        visible = true
        reload()  // reloading while visible marks the citizen's messages as read
    }

    fun onHidden() {
        visible = false
    }

    fun reload() {
        if (alertId == 0) return
        viewModelScope.launch {
            runCatching { Graph.api.messages(alertId) }.onSuccess { list ->
                _state.update {
                    // Rebuilding from an empty list drops any hub message missing from the
                    // response. Merging still sorts the response by id.
                    it.copy(messages = merge(emptyList(), list), loading = false, loadError = null)
                }
                if (visible && list.any { it.isSentByCitizen }) markRead()
            }.onFailure {
                _state.update {
                    // The error text appears only when there are no messages to show, so a failed
                    // refresh leaves the current list in place silently.
                    it.copy(loading = false, loadError = if (it.messages.isEmpty()) "Cannot load the messages." else null)
                }
            }
        }
    }

    fun send(text: String, onSent: () -> Unit) {
        val clean = text.trim()
        // The sending flag blocks a second send until the first request finishes.
        if (clean.isEmpty() || _state.value.sending) return
        _state.update { it.copy(sending = true, sendError = null) }
        viewModelScope.launch {
            runCatching {
                Graph.api.sendMessage(SendChatMessageRequest(alertId, clean, myUserId))
            }.onSuccess { sent ->
                _state.update { it.copy(messages = merge(it.messages, listOf(sent)), sending = false) }
                onSent()
            }.onFailure {
                // On failure onSent is not called, so the caller keeps the typed text.
                _state.update { s -> s.copy(sending = false, sendError = "Not sent. Check your connection and try again.") }
            }
        }
    }

    fun dismissIncomingCall() = _state.update { it.copy(incomingCall = null) }

    private fun markRead() {
        // A failure is swallowed. The next reload while visible tries again.
        viewModelScope.launch { runCatching { Graph.api.markRead(alertId, true) } }
    }

    /** Dedupes messages by id and sorts them by id, oldest first. */
    private fun merge(current: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> =
        (current + incoming).associateBy { it.chatMessageId }.values.sortedBy { it.chatMessageId }

    override fun onCleared() {
        val id = alertId
        // viewModelScope is already being cancelled here, so leaving the alert runs in the app
        // scope.
        if (id != 0) Graph.appScope.launch { Graph.hub.leaveAlert(id) }
        super.onCleared()
    }
}
