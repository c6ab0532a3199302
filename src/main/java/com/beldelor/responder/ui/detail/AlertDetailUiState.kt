/*
 * Holds an alert detail screen's state, starting as loading with no alert; message carries one-off
 * feedback.
 */
package com.beldelor.responder.ui.detail

import com.beldelor.responder.data.ResponderAlert

data class AlertDetailUiState(
    val alert: ResponderAlert? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val savingStatus: Boolean = false,
    val message: String? = null,
)
