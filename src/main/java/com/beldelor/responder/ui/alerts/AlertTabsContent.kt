/*
 * Emits one Tab per AlertTab entry in declaration order, labelled with the entry's name; clicking
 * a tab passes that entry to select on the model.
 */
package com.beldelor.responder.ui.alerts

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun AlertTabsContent(
    model: AlertsViewModel,
    state: State<AlertsUiState>,
) {
    AlertTab.entries.forEach { tab ->
        val selected = state.value.tab == tab
        Tab(
            selected = selected,
            onClick = { model.select(tab) },
            text = {
                Text(tab.name)
            },
        )
    }
}
