package com.beldelor.responder.call

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldelor.responder.Graph
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives one call: joins the alert's hub group, rings the citizen when
 * calling out, joins the LiveKit room using a server-issued token, and
 * tears down cleanly.
 *
 *   - Outgoing: start() → ring the citizen, then wait for either the
 *     citizen's decline or (via LiveKit) their arrival in the room.
 *   - Incoming: the responder has answered, so the citizen's audio is
 *     purely LiveKit — start() only needs the token.
 *
 * The outcome of an outgoing call that actually rang is reported when
 * the call ends (answered, declined or missed).
 */
class CallViewModel : ViewModel() {

    private val _status = MutableStateFlow<CallStatus>(CallStatus.Connecting)
    val status: StateFlow<CallStatus> = _status.asStateFlow()

    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()

    /** Non-null when the call connected but the microphone could not be
     * opened (e.g. denied). The call stays up for listening; the screen
     * shows a warning so "they can't hear me" has a visible cause. */
    private val _captureProblem = MutableStateFlow<String?>(null)
    val captureProblem: StateFlow<String?> = _captureProblem.asStateFlow()

    /** elapsedRealtime when the call connected, or null. The screen
     * formats this into a live duration. */
    private val _connectedAt = MutableStateFlow<Long?>(null)
    val connectedAt: StateFlow<Long?> = _connectedAt.asStateFlow()

    private var alertId: Int = 0
    private var outgoing: Boolean = true
    private var room: Room? = null
    private var started = false
    private var finished = false
    private var declined = false
    private var rung = false
    private var joinedGroup = false
    private var timeoutJob: Job? = null

    fun start(alertId: Int, answering: Boolean) {
        // Repeat calls on the same instance do nothing, so a screen that calls start again cannot
        // open a second room.
        if (started) return
        started = true
        this.alertId = alertId
        this.outgoing = !answering

        // Counterpart signals for this alert, delivered by the hub.
        viewModelScope.launch {
            Graph.hub.callEnded.collect { id ->
                if (id == alertId) finish("The citizen ended the call.", hangUpOthers = false)
            }
        }
        viewModelScope.launch {
            Graph.hub.callRejected.collect { id ->
                if (id == alertId && _connectedAt.value == null) {
                    declined = true
                    finish("The citizen declined the call.", hangUpOthers = false)
                }
            }
        }

        viewModelScope.launch {
            // Join the alert's group so its call signals reach us.
            joinedGroup = Graph.hub.joinAlert(alertId)

            val token = runCatching { Graph.api.callToken(alertId) }.getOrNull()
            if (token == null || !token.configured || token.url.isNullOrBlank() || token.token.isNullOrBlank()) {
                // A hint returned with the token is shown in preference to the generic message.
                fail(token?.hint ?: "Voice calling is not available right now. Check your connection.")
                return@launch
            }
            // A hang-up or end that arrived while the token was fetched leaves no room to open.
            if (!finished) connect(token.url, token.token)
        }
    }

    private fun connect(url: String, token: String) {
        val newRoom = LiveKit.create(Graph.app)
        room = newRoom

        viewModelScope.launch {
            newRoom.events.events.collect { event ->
                when (event) {
                    // The citizen joins once they answer.
                    is RoomEvent.ParticipantConnected -> markConnected()
                    is RoomEvent.TrackSubscribed ->
                        if (event.track.kind == Track.Kind.AUDIO) markConnected()
                    is RoomEvent.ParticipantDisconnected -> {
                        // Before the call connects, a participant leaving is ignored. After it
                        // connects, the call ends only once no remote participant remains.
                        if (newRoom.remoteParticipants.isEmpty() && _connectedAt.value != null) {
                            finish("Call ended.", hangUpOthers = false)
                        }
                    }
                    is RoomEvent.Disconnected -> finish("Call ended.", hangUpOthers = false)
                    is RoomEvent.FailedToConnect -> fail(event.error.message ?: "Could not connect the call.")
                    else -> Unit
                }
            }
        }

        viewModelScope.launch {
            try {
                newRoom.connect(url, token)
            } catch (e: Exception) {
                fail(e.message ?: "Could not connect the call.")
                return@launch
            }
            // The microphone is needed to be heard, but a denied/busy
            // mic must not end a call the responder can still LISTEN
            // on. Degrade instead.
            try {
                newRoom.localParticipant.setMicrophoneEnabled(true)
            } catch (e: Exception) {
                _captureProblem.value =
                    "Microphone unavailable. You can hear the citizen, but they cannot hear you."
            }
            // A decline, hang-up or failure may have arrived while connecting; stop here so we
            // neither mark connected nor ring.
            if (finished) return@launch

            // The citizen may have answered while we were connecting.
            if (newRoom.remoteParticipants.isNotEmpty()) {
                markConnected()
                return@launch
            }

            _status.value = CallStatus.Ringing
            if (outgoing) {
                val name = Graph.session.current()?.fullName?.takeIf { it.isNotBlank() } ?: "E-Sulong Responder"
                val reached = Graph.hub.ringCitizen(alertId, name)
                if (!reached) {
                    fail("Could not ring the citizen. Check your connection and try again.")
                    return@launch
                }
                rung = true
            }
            timeoutJob = viewModelScope.launch {
                // Outgoing calls ring for 60 s. An answered incoming call waits 30 s for the
                // citizen to appear.
                delay(if (outgoing) RING_TIMEOUT_MS else ANSWER_WAIT_MS)
                // This check also covers a citizen who answered while ringCitizen was suspended,
                // before this job existed to be cancelled.
                if (_connectedAt.value == null) {
                    finish(if (outgoing) "No answer." else "The citizen is no longer on the line.", hangUpOthers = true)
                }
            }
        }
    }

    private fun markConnected() {
        // Both ParticipantConnected and audio TrackSubscribed lead here. Only the first call
        // records the time and cancels the timeout.
        if (finished || _connectedAt.value != null) return
        timeoutJob?.cancel()
        _connectedAt.value = SystemClock.elapsedRealtime()
        _status.value = CallStatus.Connected
    }

    fun toggleMute() {
        val r = room ?: return
        // The mute state is only committed once the microphone change
        // succeeds, so a denied mic is never shown as transmitting.
        val target = !_muted.value
        viewModelScope.launch {
            // The microphone is enabled when not muted, so the flag passed is the inverse of
            // target.
            runCatching { r.localParticipant.setMicrophoneEnabled(!target) }
                .onSuccess { _muted.value = target }
        }
    }

    fun hangUp() = finish("Call ended.", hangUpOthers = true)

    private fun fail(message: String) {
        if (finished) return
        finish(message, hangUpOthers = true)
        // Failed is written after finish, so it overwrites the Ended status that finish sets; in
        // the reverse order the screen would show Ended and lose the failure message.
        _status.value = CallStatus.Failed(message)
    }

    private fun finish(message: String, hangUpOthers: Boolean) {
        if (finished) return
        // finished is set before the room is disconnected, so any Disconnected event or failure
        // raised by that teardown makes a repeat call here a no-op.
        finished = true
        timeoutJob?.cancel()

        // Values are copied now so the app-scope coroutine reports the state as it was when the
        // call ended.
        val id = alertId
        val connectedAt = _connectedAt.value
        // Truncates to whole seconds. For example, connected at 10_000 ms and ended at 75_500 ms
        // gives 65.
        val durationSec = connectedAt?.let { ((SystemClock.elapsedRealtime() - it) / 1000).toInt() } ?: 0
        // connected takes precedence, and declined is only ever set before connecting.
        val outcome = when {
            connectedAt != null -> "answered"
            declined -> "declined"
            else -> "missed"
        }
        val me = Graph.session.current()?.userId ?: 0
        // The group is left only if joinAlert succeeded.
        val withGroup = joinedGroup
        // Only outgoing calls that actually rang are reported. Incoming calls and failed rings are
        // not.
        val report = outgoing && rung

        // Signal + report from the app scope so they survive this
        // ViewModel being cleared (the screen closes right after).
        Graph.appScope.launch {
            if (hangUpOthers) Graph.hub.endCall(id)
            if (report) Graph.hub.reportCall(id, outcome, durationSec, me)
            if (withGroup) Graph.hub.leaveAlert(id)
        }

        room?.disconnect()
        room?.release()
        room = null
        _status.value = CallStatus.Ended(message)
    }

    override fun onCleared() {
        // Navigated away without hanging up — still hang up and release.
        finish("Call ended.", hangUpOthers = true)
        super.onCleared()
    }

    private companion object {
        const val RING_TIMEOUT_MS = 60_000L
        const val ANSWER_WAIT_MS = 30_000L
    }
}
