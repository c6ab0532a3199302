/*
 * Renders the signed-in responder's alert inbox: a tab row, a total count, the alerts of the
 * selected tab, and a refresh action and a sign-out action in the top bar. AlertsViewModel owns
 * the data; the screen collects its state and reacts to two fields of it: a change of tab starts a
 * fetch, and signedOut turning true hands control back through onLogout. The sign-out confirmation
 * is purely local Compose state, opened by the top-bar icon and closed by Cancel, by dismissal or
 * by the confirm button, which also receives the view model. AlertRow draws a single alert,
 * preferring the server's type and status text and falling back to local lookups by id.
 */
package com.beldelor.responder.ui.alerts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldelor.responder.Graph
import com.beldelor.responder.data.AlertStatus
import com.beldelor.responder.data.ResponderAlert
import com.beldelor.responder.ui.AlertTypes
import com.beldelor.responder.ui.BrandBlue
import com.beldelor.responder.ui.StatusBarIcons
import com.beldelor.responder.ui.TypeBadge
import com.beldelor.responder.ui.statusColor

/** The inbox: one tab per AlertTab, the responder's alerts of that tab, and sign-out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsScreen(
    onOpenAlert: (Int) -> Unit,
    onLogout: () -> Unit,
    vm: AlertsViewModel = viewModel(),
) {
    // The State object is kept as well as its value, because the tab row content needs the live
    // State and not a snapshot; collection pauses while the lifecycle is below STARTED.
    val state = vm.state.collectAsStateWithLifecycle()
    val s = state.value
    // Read again on every recomposition; with no session both title lines fall back to empty text
    // instead of failing.
    val session = Graph.session.current()
    val confirmSignOut = remember { mutableStateOf(false) }
    StatusBarIcons(lightIcons = true)

    // select() does not fetch, so the tab is loaded here, on entry and on each change.
    LaunchedEffect(s.tab) { vm.refresh() }
    // Keyed on the flag, so onLogout fires once each time signedOut changes to true, and nothing
    // happens while it stays false.
    LaunchedEffect(s.signedOut) { if (s.signedOut) onLogout() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(session?.fullName.orEmpty())
                        Text(session?.departmentLabel.orEmpty(), style = MaterialTheme.typography.bodySmall)
                    }
                },
                actions = {
                    IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
                    IconButton(onClick = { confirmSignOut.value = true }) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sign out")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BrandBlue,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The highlighted tab is s.tab's ordinal, so the indicator matches only while the tabs
            // are emitted in AlertTab declaration order.
            TabRow(selectedTabIndex = s.tab.ordinal) { AlertTabsContent(vm, state) }
            Text("Total: ${s.total}", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelLarge)
            // Branch order matters: an error hides even a list already loaded, and the spinner
            // shows only when loading with nothing to show, so a refresh over existing items keeps
            // the list on screen.
            when {
                s.error != null -> Text(s.error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
                s.loading && s.items.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                s.items.isEmpty() -> Text("No alerts.", modifier = Modifier.padding(16.dp))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // The index-based overload is used, so both key and contentType are functions
                    // of the row index, built over the same s.items the count comes from; the list
                    // and the providers must stay in step.
                    items(
                        s.items.size,
                        key = AlertKeyProvider({ it.alertId }, s.items),
                        contentType = AlertContentTypeProvider(DefaultAlertContentType, s.items),
                    ) { index -> AlertItemContent(s.items, onOpenAlert, index) }
                }
            }
        }
    }

    // Drawn outside the Scaffold and only while the flag is true; tapping outside or pressing
    // Cancel just resets the flag, so nothing is signed out without the confirm button.
    if (confirmSignOut.value) {
        AlertDialog(
            onDismissRequest = { confirmSignOut.value = false },
            title = { Text("Sign out?") },
            text = { Text("You will stop receiving new-alert notifications until you sign in again.") },
            confirmButton = { AlertSignOutButton(vm, confirmSignOut) },
            dismissButton = { TextButton(onClick = { confirmSignOut.value = false }) { Text("Cancel") } },
        )
    }
}

/** One inbox row: type badge, #id, citizen, created date, coloured status and unread count. */
@Composable
fun AlertRow(alert: ResponderAlert, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            TypeBadge(alert.typeId)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                // The server's type name wins; when it is null the name comes from AlertTypes by
                // typeId, e.g. type null with alertId 101 gives that looked-up name followed by "
                // #101".
                Text("${alert.type ?: AlertTypes.name(alert.typeId)} #${alert.alertId}", fontWeight = FontWeight.Bold)
                Text(alert.citizenName.orEmpty())
                Text(alert.createdDateStr.orEmpty(), style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Text falls back to the AlertStatus label for statusId, and to empty text when
                // the id matches no AlertStatus; the colour always comes from statusId, even when
                // the text came from the server.
                Text(alert.status ?: AlertStatus.of(alert.statusId)?.label.orEmpty(),
                    color = statusColor(alert.statusId), fontWeight = FontWeight.Bold)
                // No badge for a count of zero or below, so a read alert shows only its status.
                if (alert.unreadCount > 0) Badge { Text("${alert.unreadCount}") }
            }
        }
    }
}
