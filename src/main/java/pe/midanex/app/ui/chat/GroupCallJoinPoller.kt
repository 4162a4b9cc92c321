/*
 * Keeps a joined group call in sync by fetching it again every three seconds until it ends or a
 * fetch fails. The session is read once, and its call id drives every fetch. While the call stays
 * active, the session and participant list are refreshed, and activeCall is filled from the
 * session's credentials if none are held. The shared states are written only while activeGroupCall
 * still holds the same call id, so a session set elsewhere in the meantime is left alone.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto

/**
 * Polls the active group call every 3 seconds, keeping the session and its participants in sync
 * and clearing the call state once it ends or can no longer be fetched.
 */
internal suspend fun pollGroupCallJoin(
    activeCall: MutableState<CallCredentialsDto?>,
    activeGroupCall: MutableState<GroupCallJoinDto?>,
    groupParticipants: MutableState<List<GroupCallParticipantDto>>,
    groupCallActive: MutableState<Boolean>,
    notice: MutableState<String?>,
    repository: AuthRepository,
) {
    val session = activeGroupCall.value ?: return
    var lastError: Exception? = null
    while (true) {
        delay(3000L)
        try {
            val latest = repository.groupCallJoin(session.call.id)
            // Any call status other than "active" ends polling quietly, clearing the shared state
            // without setting notice.
            if (latest.call.status != "active") {
                if (activeGroupCall.value?.call?.id != session.call.id) return
                activeGroupCall.value = null
                groupParticipants.value = emptyList()
                activeCall.value = null
                groupCallActive.value = false
                return
            }
            if (activeGroupCall.value?.call?.id == session.call.id) {
                activeGroupCall.value = latest
                groupParticipants.value = latest.participants
                if (activeCall.value == null) {
                    latest.credentialsOrNull()?.let { activeCall.value = it }
                }
            }
        } catch (exception: Exception) {
            // Rethrowing cancellation lets the coroutine stop normally, instead of being treated
            // as a failed fetch that clears the call.
            if (exception is CancellationException) throw exception
            lastError = exception
            break
        }
    }
    if (activeGroupCall.value?.call?.id == session.call.id) {
        // The catch is the only way out of the loop, so lastError is always set here. The fixed
        // text is used only when that exception has no message.
        notice.value = lastError?.message ?: "La llamada grupal terminó"
        activeGroupCall.value = null
        groupParticipants.value = emptyList()
        activeCall.value = null
        groupCallActive.value = false
    }
}
