/*
 * Shows one alert's details, lets the responder change its status, and links to chat with and
 * calls to the alert's citizen. On entry for an alertId the screen cancels that alert's
 * notification and asks AlertDetailViewModel to load it; from then on it only renders the view
 * model's state. Status buttons call setStatus and are disabled while a save is running; one-off
 * messages from the view model go to a snackbar and are acknowledged at once with messageShown.
 * Chat and call actions appear only once an alert is loaded, and leave through onOpenChat and
 * onOpenCall with the same id.
 */
package com.beldelor.responder.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldelor.responder.data.AlertStatus
import com.beldelor.responder.push.Notifications
import com.beldelor.responder.ui.AlertTypes
import com.beldelor.responder.ui.BrandBlue
import com.beldelor.responder.ui.StatusBarIcons
import com.beldelor.responder.ui.TypeBadge
import com.beldelor.responder.ui.statusColor
import kotlinx.coroutines.launch

/** One alert's fields, its status actions, and the ways to reach its citizen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertDetailScreen(
    alertId: Int,
    onBack: () -> Unit,
    onOpenChat: (Int) -> Unit,
    onOpenCall: (Int) -> Unit,
    vm: AlertDetailViewModel = viewModel(),
) {
    // Collected with the lifecycle, so updates stop arriving while the screen is in the
    // background.
    val state by vm.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    StatusBarIcons(lightIcons = true)

    // Keyed on alertId: cancelling the notification and loading both happen again if the screen is
    // reused for another alert.
    LaunchedEffect(alertId) {
        // The alert is being looked at, so its new-alert notification is no longer needed.
        Notifications.cancelAlert(ctx, alertId)
        vm.load(alertId)
    }
    // Shown from a separate coroutine, so clearing the message does not cancel the snackbar.
    LaunchedEffect(state.message) {
        // messageShown clears the message at once, so the key passes through null and the same
        // text sent twice in a row still shows twice.
        state.message?.let { scope.launch { snackbar.showSnackbar(it) }; vm.messageShown() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Alert #$alertId") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    if (state.alert != null) {
                        // Both actions are added only while an alert is loaded, so chat or call is
                        // never opened for an id that failed to load.
                        IconButton(onClick = { onOpenChat(alertId) }) {
                            Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "Chat")
                        }
                        IconButton(onClick = { onOpenCall(alertId) }) { Icon(Icons.Filled.Call, contentDescription = "Call") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BrandBlue,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val alert = state.alert
        Box(Modifier.padding(padding).fillMaxSize()) {
            // A loaded alert wins over an error, so a later failure (for example a status save)
            // does not hide the details; the spinner shows only with neither.
            when {
                alert != null -> Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TypeBadge(alert.typeId)
                        Column {
                            Text(alert.type ?: AlertTypes.name(alert.typeId), fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge)
                            Text("#${alert.alertId}")
                        }
                    }
                    // Same fallback as the inbox row: the server's text, else the AlertStatus
                    // label, else empty; the colour always follows statusId.
                    Text(alert.status ?: AlertStatus.of(alert.statusId)?.label.orEmpty(),
                        color = statusColor(alert.statusId), fontWeight = FontWeight.Bold)
                    Field("Created", alert.createdDateStr)
                    Field("Citizen", alert.citizenName)
                    Field("Contact number", alert.contactNo)
                    // Shown only when hasLocation holds, as "lat, long" with the raw values, e.g.
                    // "14.6, 121.0".
                    if (alert.hasLocation) Field("Location", "${alert.lat}, ${alert.long}")
                    Field("Remarks", alert.remarks)
                    Field("Flood level", alert.floodLevel)
                    Text("Set status", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Four status buttons in two rows of two; all are disabled together while
                        // savingStatus is true, so only one change is sent at a time.
                        listOf(AlertStatus.Ongoing, AlertStatus.Verified).forEach { StatusAction(vm, it, !state.savingStatus) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(AlertStatus.Done, AlertStatus.Rejected).forEach { StatusAction(vm, it, !state.savingStatus) }
                    }
                }
                state.error != null -> Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp))
                else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
    }
}

/** A labelled field, left out when the alert has no value for it. */
@Composable
private fun Field(label: String, value: String?) {
    // Null, empty and whitespace-only values all leave the label out entirely, so missing fields
    // take no space.
    if (value.isNullOrBlank()) return
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * One status button; it sends its own status to setStatus and is labelled with that status's
 * label.
 */
@Composable
private fun StatusAction(vm: AlertDetailViewModel, status: AlertStatus, enabled: Boolean) {
    OutlinedButton(onClick = { vm.setStatus(status) }, enabled = enabled) { Text(status.label) }
}
