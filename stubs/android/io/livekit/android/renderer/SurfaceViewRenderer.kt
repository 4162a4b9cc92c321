// Stand-in for the LiveKit Android SDK's video view (see io.livekit.android.LiveKit): a plain dark view, since no
// media reaches it.
package io.livekit.android.renderer

import android.content.Context
import android.graphics.Color
import android.view.View

class SurfaceViewRenderer(context: Context) : View(context) {
    init {
        setBackgroundColor(Color.rgb(32, 36, 40))
    }

    fun release() = Unit
}
