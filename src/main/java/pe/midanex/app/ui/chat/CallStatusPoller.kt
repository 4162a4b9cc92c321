package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto

/**
 * Polls a one-to-one call every 3 seconds and clears it once it is no longer ringing or active,
 * or once its status can no longer be fetched.
 */
internal suspend fun pollCallStatus(
    activeCall: MutableState<CallCredentialsDto?>,
    groupCallActive: MutableState<Boolean>,
    repository: AuthRepository,
) {
    // Only the call present when polling starts is tracked. A later call is left to its own
    // poller.
    val call = activeCall.value ?: return
    if (groupCallActive.value) return
    while (true) {
        kotlinx.coroutines.delay(3000L)
        // A failed fetch ends polling the same way as a finished call.
        val latest = runCatching { repository.callGet(call.call.id) }.getOrNull()
        if (latest == null) {
            break
        }
        if (latest.status in setOf("ringing", "active")) continue
        break
    }
    // The call may have been replaced while polling, so only clear it if it is still this one.
    if (activeCall.value?.call?.id == call.call.id) activeCall.value = null
}
