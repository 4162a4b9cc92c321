/*
 * Enables the microphone when muted is true and disables it when false, then flips muted only if
 * that call succeeds.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room

suspend fun toggleMicrophone(
    room: Room,
    muted: MutableState<Boolean>,
) {
    runCatching {
        val shouldEnable = muted.value
        room.localParticipant.setMicrophoneEnabled(shouldEnable)
        muted.value = !muted.value
    }
}
