package com.beldelor.responder.ui.alerts

import com.beldelor.responder.data.ResponderAlert

/** Inbox state for one tab. */
data class AlertsUiState(
    val tab: AlertTab = AlertTab.Active,
    val items: List<ResponderAlert> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = true,
    val error: String? = null,
    val signedOut: Boolean = false,
)
