/*
 * Draws the alert at the given index as a row, and a click passes that alert's alertId, not the
 * index, to onOpenAlert.
 */
package com.beldelor.responder.ui.alerts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beldelor.responder.data.ResponderAlert

@Composable
internal fun LazyItemScope.AlertItemContent(
    items: List<ResponderAlert>,
    onOpenAlert: (Int) -> Unit,
    index: Int,
) {
    val alert = items[index]
    AlertRow(alert) { onOpenAlert(alert.alertId) }
}
