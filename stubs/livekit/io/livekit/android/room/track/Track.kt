// Stand-in for the LiveKit Android SDK's Track (io.livekit:livekit-android): a track and its kind.
package io.livekit.android.room.track

class Track(val kind: Kind) {
    enum class Kind { AUDIO }
}
