// Stand-in for the LiveKit Android SDK's Room (io.livekit:livekit-android). connect() opens a
// WebSocket to the room's address with the token as a bearer credential; the text frames
// "joined <identity>" and "left <identity>" become ParticipantConnected / ParticipantDisconnected,
// and a closed socket becomes Disconnected. The microphone is a device: enabling it only checks
// the RECORD_AUDIO grant, as a device would.
package io.livekit.android.room

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import io.livekit.android.events.RoomEvent
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Room(private val context: Context) {

    class Events {
        internal val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
        val events: SharedFlow<RoomEvent> = flow
    }

    inner class LocalParticipant {
        suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
            if (enabled && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) throw SecurityException("RECORD_AUDIO not granted")
            return enabled
        }
    }

    val events = Events()
    val localParticipant = LocalParticipant()
    private val participants = ConcurrentHashMap<String, String>()
    /** Identity to identity of everyone else in the room. */
    val remoteParticipants: Map<String, String> get() = participants
    private var socket: WebSocket? = null

    /**
     * Unlike the LiveKit SDK, whose connect fills remoteParticipants from the server's join
     * response, this stub starts with an empty map and learns of others only from later "joined"
     * frames.
     */
    suspend fun connect(url: String, token: String) = suspendCancellableCoroutine { cont ->
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (cont.isActive) cont.resume(Unit)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val identity = text.substringAfter(' ')
                when (text.substringBefore(' ')) {
                    "joined" -> {
                        participants[identity] = identity
                        events.flow.tryEmit(RoomEvent.ParticipantConnected())
                    }
                    "left" -> {
                        participants.remove(identity)
                        events.flow.tryEmit(RoomEvent.ParticipantDisconnected())
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                events.flow.tryEmit(RoomEvent.Disconnected(null))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (cont.isActive) {
                    cont.resumeWithException(IOException("Could not join the call room.", t))
                } else events.flow.tryEmit(RoomEvent.Disconnected(t))
            }
        })
        cont.invokeOnCancellation { socket?.cancel() }
    }

    /**
     * Unlike the SDK, whose disconnect emits Disconnected itself, this stub only starts the close
     * handshake; the event arrives later from onClosed.
     */
    fun disconnect() {
        socket?.close(1000, "disconnect")
    }

    fun release() {
        socket?.cancel()
        socket = null
        participants.clear()
    }

    private companion object {
        val http = OkHttpClient()
    }
}
