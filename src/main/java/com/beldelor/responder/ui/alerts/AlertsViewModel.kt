package com.beldelor.responder.ui.alerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldelor.responder.Graph
import com.beldelor.responder.data.AlertStatus
import com.beldelor.responder.data.ResponderAlert
import com.beldelor.responder.push.Notifications
import com.beldelor.responder.push.PushTopics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AlertsViewModel : ViewModel() {

    private val _state = MutableStateFlow(AlertsUiState())
    val state: StateFlow<AlertsUiState> = _state.asStateFlow()

    // Dedup for new-alert ringing. Seeded by the first Active load so a
    // pre-existing backlog never rings; every later Active refresh rings each alertId once.
    private var knownActive: Set<Int>? = null

    fun select(tab: AlertTab) {
        if (tab == _state.value.tab) return
        // This does not fetch; refresh() must follow to load the new tab.
        _state.update { it.copy(tab = tab, items = emptyList(), total = 0, loading = true, error = null) }
    }

    fun refresh() {
        val tab = _state.value.tab
        viewModelScope.launch {
            // Only page 1 is fetched, so items holds at most 100 while total counts every match.
            val result = runCatching { Graph.api.alerts(tab.status, page = 1, pageSize = PAGE_SIZE) }
            if (_state.value.tab != tab) return@launch   // tab switched mid-flight
            result
                .onSuccess { res ->
                    val items = res.items ?: emptyList()
                    if (tab == AlertTab.Active) ringForNew(items)
                    _state.update { it.copy(items = items, total = res.total, loading = false, error = null) }
                }
                .onFailure { e ->
                    if (e is HttpException && (e.code() == 401 || e.code() == 403)) {
                        signOut() // token rejected → sign out
                    } else {
                        _state.update { it.copy(loading = false, error = "Cannot load alerts. Check your connection.") }
                    }
                }
        }
    }

    /** Fire one ring per alertId with statusId 1 that wasn't seen on an earlier Active refresh. */
    private fun ringForNew(items: List<ResponderAlert>) {
        val ids = items.map { it.alertId }.toSet()
        val known = knownActive
        // Null means this is the first Active load, which only seeds the set.
        if (known != null) {
            items.filter { it.alertId !in known && it.statusId == AlertStatus.Pending.id }
                .forEach { Notifications.showNewAlert(Graph.app, it.alertId, it.typeId) }
        }
        // The set only grows: an id that leaves Active and returns never rings again, and ids seen
        // with another status also count as known.
        knownActive = (knownActive ?: emptySet()) + ids
    }

    /** Unsubscribes push topics and stops the hub, then clears the local session. */
    fun signOut() {
        viewModelScope.launch {
            // Topics are read before clear() drops the session, and signedOut is set only after
            // teardown.
            Graph.session.current()?.let { PushTopics.unsubscribe(Graph.app, it.topics) }
            Graph.hub.stop()
            Graph.session.clear()
            _state.update { it.copy(signedOut = true) }
        }
    }

    private companion object { const val PAGE_SIZE = 100 }
}
