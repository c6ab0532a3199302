// Stand-in for the LiveKit Android SDK's room events (io.livekit:livekit-android): only the events
// CallViewModel handles.
package io.livekit.android.events

import io.livekit.android.room.track.Track

sealed class RoomEvent {
    class ParticipantConnected : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()
    class ParticipantDisconnected : RoomEvent()
    class Disconnected(val error: Throwable?) : RoomEvent()
    class FailedToConnect(val error: Throwable) : RoomEvent()
}
