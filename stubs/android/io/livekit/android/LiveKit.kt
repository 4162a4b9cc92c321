// Stand-in for the LiveKit Android SDK (io.livekit.android), whose WebRTC needs native libraries that can't run on
// the JVM here. Only the members the app calls. A Room connects to the URL and token the server hands out (the
// stand-in server's room service), keeps the local microphone and camera state there, and reports the participants
// and room events as that service reports them. No media is captured, sent or drawn.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
