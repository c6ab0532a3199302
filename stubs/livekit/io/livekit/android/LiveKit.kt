// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), whose WebRTC core is native
// code that cannot run here. It holds only what CallViewModel calls; the room is a WebSocket to
// the backend stand-in (stubs/backend) that reports who joins and leaves.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
