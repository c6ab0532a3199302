/*
 * Keeps alert detail state in one StateFlow: load fetches the alert or an error text, setStatus
 * sends a new status and patches the stored alert on success, and messageShown clears the
 * feedback. setStatus does nothing until load has succeeded.
 */
package com.beldelor.responder.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldelor.responder.Graph
import com.beldelor.responder.data.AlertStatus
import com.beldelor.responder.data.StatusRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import retrofit2.HttpException

class AlertDetailViewModel : ViewModel() {

    private val _state = MutableStateFlow(AlertDetailUiState())
    val state: StateFlow<AlertDetailUiState> = _state.asStateFlow()

    fun load(alertId: Int) {
        viewModelScope.launch {
            runCatching { Graph.api.alert(alertId) }
                .onSuccess { alert -> _state.update { it.copy(alert = alert, loading = false, error = null) } }
                .onFailure { e ->
                    // A 404 means the alert belongs to another department.
                    val msg = if (e is HttpException && e.code() == 404)
                        "This alert is not in your department."
                    else "Cannot load the alert. Check your connection."
                    // The alert stays null after a failed first load, so later setStatus calls
                    // return early.
                    _state.update { it.copy(loading = false, error = msg) }
                }
        }
    }

    /** Mark the alert with the given status. */
    fun setStatus(status: AlertStatus) {
        val alert = _state.value.alert ?: return
        // Set before the launch so the saving flag shows at once and stale feedback is cleared.
        _state.update { it.copy(savingStatus = true, message = null) }
        viewModelScope.launch {
            // Thrown errors become null, so network failures join server refusals in the not-ok
            // branch.
            val result = runCatching { Graph.api.setStatus(alert.alertId, StatusRequest(status.id)) }.getOrNull()
            val ok = result?.success == true
            _state.update {
                it.copy(
                    savingStatus = false,
                    alert = if (ok) alert.copy(statusId = status.id, status = status.label) else it.alert,
                    message = if (ok) "Marked ${status.label}." else (result?.message ?: "Could not update the status. Try again."),
                )
            }
        }
    }

    fun messageShown() = _state.update { it.copy(message = null) }
}
