/*
 * Turns the local microphone off and sets muted to true; if disabling throws, muted keeps its old
 * value.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room

suspend fun muteMicrophone(
    room: Room,
    muted: MutableState<Boolean>,
) {
    runCatching {
        room.localParticipant.setMicrophoneEnabled(false)
        muted.value = true
    }
}
