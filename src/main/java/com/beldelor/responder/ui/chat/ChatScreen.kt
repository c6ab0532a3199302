/*
 * Shows the chat between the responder and an alert's citizen, and raises a prompt when the
 * citizen calls. ChatViewModel is started once per alertId and told when the screen is shown or
 * hidden, so reading state follows the lifecycle; the screen renders its messages, load and send
 * errors and the sending flag. Typed text lives in the screen and is handed to send together with
 * a callback that clears it. Calls leave through onOpenCall: the top-bar icon passes false for an
 * outgoing call, and answering the incoming-call dialog passes true after first dismissing it in
 * the view model.
 */
package com.beldelor.responder.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldelor.responder.data.ChatMessage
import com.beldelor.responder.ui.BrandBlue
import com.beldelor.responder.ui.StatusBarIcons

/** Chat with the alert's citizen, and the prompt for the citizen's incoming call. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    alertId: Int,
    onBack: () -> Unit,
    onOpenCall: (Int, Boolean) -> Unit,
    vm: ChatViewModel = viewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps an unsent draft across rotation and process recreation.
    var text by rememberSaveable { mutableStateOf("") }
    val list = rememberLazyListState()
    StatusBarIcons(lightIcons = true)

    // Runs once per alertId; if the screen is recomposed with another id the effect restarts and
    // the view model is started for the new alert.
    LaunchedEffect(alertId) { vm.start(alertId) }
    // Citizen messages are marked read only while this screen is resumed.
    LifecycleResumeEffect(vm) {
        // Called on every resume, and paired with onHidden on pause or when the screen leaves
        // composition, so the two calls alternate.
        vm.onShown()
        onPauseOrDispose { vm.onHidden() }
    }
    // Keyed on the count, so each added message scrolls to the last index (5 messages scroll to
    // index 4); a message replaced at the same count does not move the list.
    LaunchedEffect(state.messages.size) { if (state.messages.isNotEmpty()) list.scrollToItem(state.messages.size - 1) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Chat · Alert #$alertId")
                        Text(state.citizenName, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { onOpenCall(alertId, false) }) { Icon(Icons.Filled.Call, contentDescription = "Call") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BrandBlue,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().imePadding()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The load error is drawn in the same Box as the list, over its top, so messages
                // already held remain visible under it.
                state.loadError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
                }
                LazyColumn(state = list, modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                    // chatMessageId is the LazyColumn key, so it must be unique within the list;
                    // Compose rejects two items with the same key.
                    items(state.messages, key = { it.chatMessageId }) { Bubble(it) }
                }
            }
            state.sendError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp),
                    style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = { Text("Message") },
                    modifier = Modifier.weight(1f),
                )
                // The field is cleared only when the view model calls back, so a failed send keeps
                // the text for another try; the button is disabled while a send is in flight to
                // avoid duplicates.
                IconButton(onClick = { vm.send(text) { text = "" } }, enabled = !state.sending) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }

    // onDismissRequest does nothing, so back or an outside tap cannot close the prompt; only
    // Answer or Decline clears incomingCall, and Answer clears it before navigating so the dialog
    // is not left behind.
    state.incomingCall?.let { call ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Incoming call") },
            text = { Text("${call.callerName} is calling about alert #${call.alertId}.") },
            confirmButton = {
                TextButton(onClick = { vm.dismissIncomingCall(); onOpenCall(call.alertId, true) }) { Text("Answer") }
            },
            dismissButton = { TextButton(onClick = { vm.dismissIncomingCall() }) { Text("Decline") } },
        )
    }
}

/** The responder's side on the right, the citizen's on the left, each with sender and time. */
@Composable
private fun Bubble(message: ChatMessage) {
    // Anything not sent by the citizen counts as the responder's side, whoever sent it.
    val mine = !message.isSentByCitizen
    // The full-width Box with end or start alignment is what pushes a bubble to the right or left
    // edge.
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (mine) BrandBlue else Color.White)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Text colour is chosen to contrast with the bubble: white on the brand blue, black on
            // white.
            val color = if (mine) Color.White else Color.Black
            Text(message.senderName.orEmpty(), color = color, style = MaterialTheme.typography.labelMedium)
            Text(message.message, color = color)
            // The timestamp reuses the text colour at 70 % alpha, so it reads as secondary on
            // either background.
            Text(message.sentDateStr.orEmpty(), color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }
    }
}
