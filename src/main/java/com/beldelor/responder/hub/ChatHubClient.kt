package com.beldelor.responder.hub

import com.beldelor.responder.data.ChatMessage
import com.beldelor.responder.data.SessionStore
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Persistent SignalR client for the ChatHub (/chathub). The connection is opened with the stored
 * Basic-auth credentials sent as the access token.
 */
class ChatHubClient(private val session: SessionStore, private val scope: CoroutineScope) {

    private var hub: HubConnection? = null
    private val lock = Mutex()
    // alertId -> number of references currently holding the group open. Only when it drops to 0 is
    // the group left; the connection itself stays up so a ring/call can still arrive afterwards.
    private val joined = mutableMapOf<Int, Int>()

    /**
     * tryEmit never suspends, so an event is lost if no collector is active or the buffer is full.
     */
    private val _messages = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 32)
    val messages: SharedFlow<ChatMessage> = _messages
    private val _incomingCall = MutableSharedFlow<IncomingCall>(extraBufferCapacity = 4)
    val incomingCall: SharedFlow<IncomingCall> = _incomingCall
    private val _callEnded = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    val callEnded: SharedFlow<Int> = _callEnded
    private val _callRejected = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    val callRejected: SharedFlow<Int> = _callRejected

    /** Build + start the connection if absent or not connected, registering handlers and scheduling auto-rejoin. Null when not signed in / start failed. */
    private suspend fun ensureStarted(): HubConnection? = lock.withLock {
        var line = hub
        if (line != null && line.connectionState == HubConnectionState.CONNECTED) return line
        // Any stale or half-open connection is shut down before a new one replaces it; a failure
        // to stop is ignored.
        runCatching { hub?.stop()?.blockingAwait() }
        hub = null
        val basic = session.basicAuth()
        if (basic == null) {
            return null
        }
        line = HubConnectionBuilder.create(System.getProperty("responder.hub", "https://chat-api.example/chathub"))
            .withAccessTokenProvider(Single.defer { Single.just(basic) })
            .build()
        line.on("ReceiveMessage", { m: ChatMessage -> _messages.tryEmit(m) }, ChatMessage::class.java)
        line.on("IncomingCall", { alertId: Int, _: String, from: String ->
            _incomingCall.tryEmit(IncomingCall(alertId, from))
        }, Int::class.java, String::class.java, String::class.java)
        line.on("CallEnded", { alertId: Int -> _callEnded.tryEmit(alertId) }, Int::class.java)
        line.on("CallRejected", { alertId: Int -> _callRejected.tryEmit(alertId) }, Int::class.java)
        // Close also fires after stop(), which clears the groups first, so a deliberate stop is
        // never followed by a reconnect.
        line.onClosed {
            scope.launch {
                // re-join remembered groups so chat + call events keep flowing after the socket drops;
                // a failed attempt is tried again after the same delay while any group is remembered
                do delay(RECONNECT_DELAY_MS) while (synchronized(joined) { joined.isNotEmpty() } && ensureStarted() == null)
            }
        }
        val started = runCatching { line.start().blockingAwait() }
        if (started.isFailure) {
            return null
        }
        hub = line
        // A new connection has no group membership, so every remembered alert is joined again; a
        // failed send is ignored so one bad id does not stop the rest.
        synchronized(joined) { joined.keys.toList() }.forEach { id -> runCatching { line.send("JoinAlertChatAsync", id) } }
        line
    }

    /** Count one more reference to this alert's group; connect if needed and (re)join the ChatHub group. */
    suspend fun joinAlert(alertId: Int): Boolean {
        // The count is raised before connecting, so a fresh connection's rejoin already includes
        // this alert, and a failed start still leaves it remembered for the next reconnect.
        synchronized(joined) { joined[alertId] = (joined[alertId] ?: 0) + 1 }
        return io {
            // Read before ensureStarted() so a connection built by this call is not sent a second
            // join.
            val wasConnected = hub?.connectionState == HubConnectionState.CONNECTED
            val line = ensureStarted() ?: return@io false
            // a fresh connection already joined every remembered group
            if (wasConnected) line.send("JoinAlertChatAsync", alertId)
            true
        } == true
    }

    /** Drop one reference; only after the last one is released does the actual SignalR leave-group fire. */
    suspend fun leaveAlert(alertId: Int) {
        val leaveNow = synchronized(joined) {
            // With a count of 2 this leaves 1 and stays joined; with 1, or with no entry at all (n
            // becomes -1), the entry is removed and a leave is sent.
            val n = (joined[alertId] ?: 0) - 1
            if (n <= 0) joined.remove(alertId) else joined[alertId] = n
            n <= 0
        }
        if (leaveNow) io { val line = hub; if (line?.connectionState == HubConnectionState.CONNECTED) line.send("LeaveAlertChatAsync", alertId) }
    }

    /** Ring the citizen of this alert, announcing callerName. False when no connection is available. */
    suspend fun ringCitizen(alertId: Int, callerName: String): Boolean = io {
        val line = ensureStarted() ?: return@io false
        line.send("RingCitizenAsync", alertId, callerName)
        true
    } ?: false

    /** End the call for this alert. */
    suspend fun endCall(alertId: Int) { io { ensureStarted()?.send("EndCallAsync", alertId) } }

    /** Report a call's outcome and duration for this alert. */
    suspend fun reportCall(alertId: Int, outcome: String, durationSeconds: Int, userId: Int) {
        io { ensureStarted()?.send("ReportCallAsync", alertId, outcome, durationSeconds, false, userId) }
    }

    /** Close the connection fully and forget all joined groups. */
    suspend fun stop() {
        // Cleared before stopping so the close handler finds no groups and does not restart.
        synchronized(joined) { joined.clear() }
        // Holding the lock keeps this from racing a connection being built in ensureStarted().
        io { lock.withLock { runCatching { hub?.stop()?.blockingAwait() }; hub = null } }
    }

    /** Run hub I/O on a background thread and swallow any error, yielding null on failure. */
    private suspend fun <T> io(block: suspend () -> T): T? = withContext(Dispatchers.IO) {
        runCatching { block() }.getOrNull()
    }

    private companion object {
        const val RECONNECT_DELAY_MS = 3000L
    }
}
