/*
 * Runs a full-screen call for one alert by reading four flows from CallViewModel (status, muted,
 * captureProblem, connectedAt) as lifecycle-aware state and sending user actions back to it. On
 * entry it checks or requests the microphone permission and then calls vm.start. For as long as
 * the screen stays composed it keeps the device in communication audio mode, and it hangs up when
 * the screen leaves. An Ended status closes the screen after a short delay, while a Failed status
 * shows a Close button instead of the call controls.
 */
package com.beldelor.responder.call

import android.media.AudioManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldelor.responder.ui.BrandBlueDark
import com.beldelor.responder.ui.DangerRed
import com.beldelor.responder.ui.StatusBarIcons

/** Full-screen in-app responder↔citizen call. */
@Composable
fun CallScreen(
    alertId: Int,
    answering: Boolean,
    onClose: () -> Unit,
    vm: CallViewModel = viewModel(),
) {
    val status by vm.status.collectAsStateWithLifecycle()
    val muted by vm.muted.collectAsStateWithLifecycle()
    val captureProblem by vm.captureProblem.collectAsStateWithLifecycle()
    val connectedAt by vm.connectedAt.collectAsStateWithLifecycle()
    StatusBarIcons(lightIcons = true)

    // Ask for the microphone grant before the call starts; the call starts
    // once the request returns, whatever the answer.
    val ctx = LocalContext.current
    // The launcher is registered during composition so that the effect below can launch it. The
    // granted flag is not read, so start runs whether the user allows or denies the request.
    val askMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> vm.start(alertId, answering) }
    // Keyed on alertId, so recomposing with the same alert does not start the call again, but a
    // different alertId repeats the permission check and the start.
    LaunchedEffect(alertId) {
        val already = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (already) vm.start(alertId, answering)
        else askMic.launch(android.Manifest.permission.RECORD_AUDIO)
    }

    // Switch to communication mode with the earpiece on entry, and restore
    // the prior mode with the speaker off on exit.
    val audio = remember { ctx.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager }
    var speakerOn by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        // The current mode is saved before switching so that onDispose can put it back.
        val priorMode = audio.mode
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = false     // earpiece on entry
        onDispose {
            // Hang up when the screen leaves, then restore the audio.
            vm.hangUp(); audio.mode = priorMode; audio.isSpeakerphoneOn = false
        }
    }

    // Keyed on status, so if the status moves away from Ended within the 1500 ms wait, this
    // coroutine is cancelled and onClose is not called.
    LaunchedEffect(status) {
        if (status is CallStatus.Ended) {            // auto-leave a beat after hang-up
            kotlinx.coroutines.delay(1500)
            onClose()
        }
    }
    BackHandler(enabled = false) { vm.hangUp() }   // disabled; leaving hangs up through onDispose

    // now is set once here and then only updated by the ticker below, so before the first tick
    // after connecting it can be earlier than connectedAt.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(connectedAt) {                    // tick for the elapsed timer
        // The loop repeats once a second while connectedAt is non-null, and each new value of now
        // recomposes the label. When connectedAt changes, the effect key changes, which cancels
        // this loop and starts a new one.
        while (connectedAt != null) { now = SystemClock.elapsedRealtime(); kotlinx.coroutines.delay(1000) }
    }
    val label = when (val s = status) {
        CallStatus.Connecting -> "Connecting…"
        CallStatus.Ringing -> if (answering) "Joining the citizen's call…" else "Ringing the citizen…"
        CallStatus.Connected -> {
            // Elapsed whole seconds, clamped at zero because now can lag behind connectedAt. For
            // example, connectedAt 10000 and now 135500 give 125 seconds, shown as 02:05, and a
            // null connectedAt shows 00:00.
            val t = ((now - (connectedAt ?: now)) / 1000).coerceAtLeast(0)
            "%02d:%02d".format(java.util.Locale.US, t / 60, t % 60)
        }
        is CallStatus.Ended -> s.reason
        is CallStatus.Failed -> s.message
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandBlueDark)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Person, null, modifier = Modifier.size(96.dp), tint = Color.White)
        Spacer(Modifier.size(16.dp))
        Text("Alert #$alertId", color = Color.White, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall)
        Text(label, color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge)
        // The warning and its spacer are laid out only while the view model reports a capture
        // problem.
        captureProblem?.let {
            Spacer(Modifier.size(12.dp))
            Text(it, color = Color(0xFFFFCDD2), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.size(48.dp))

        // Only Failed replaces the controls with Close. Ended keeps them visible until the delayed
        // auto-close runs.
        if (status is CallStatus.Failed) {
            TextButton(onClick = onClose) { Text("Close", color = Color.White) }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically) {
                FloatingActionButton(
                    onClick = { vm.toggleMute() },
                    containerColor = if (muted) Color(0xFF616161) else Color.White.copy(alpha = 0.2f),
                    contentColor = Color.White,
                ) {
                    Icon(if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        contentDescription = if (muted) "Unmute" else "Mute")
                }
                FloatingActionButton(
                    onClick = { vm.hangUp() },
                    modifier = Modifier.size(72.dp),
                    containerColor = DangerRed,
                    contentColor = Color.White,
                ) { Icon(Icons.Filled.CallEnd, contentDescription = "End call") }
                FloatingActionButton(
                    onClick = { speakerOn = !speakerOn; audio.isSpeakerphoneOn = speakerOn },
                    containerColor = if (speakerOn) Color.White else Color.White.copy(alpha = 0.2f),
                    contentColor = if (speakerOn) BrandBlueDark else Color.White,
                ) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = if (speakerOn) "Speaker off" else "Loudspeaker")
                }
            }
        }
    }
}
