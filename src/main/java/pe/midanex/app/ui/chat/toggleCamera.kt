/*
 * Switches the local camera to the opposite of cameraOn, and flips cameraOn only after that call
 * returns; if it throws, cameraOn is unchanged.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room

suspend fun toggleCamera(
    room: Room,
    cameraOn: MutableState<Boolean>,
) {
    runCatching {
        val shouldEnable = !cameraOn.value
        room.localParticipant.setCameraEnabled(shouldEnable)
        cameraOn.value = !cameraOn.value
    }
}
