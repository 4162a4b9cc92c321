/*
 * Waits for admission to a pending group call by fetching it again every three seconds, then
 * passes the result to applyGroupSession. Each fetch uses the call id captured at the start. If
 * pendingGroupCall has moved to another call by the time admission arrives, it returns without
 * touching any state. A failed fetch stops polling, puts the error message or a fallback in
 * notice, and clears pendingGroupCall.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto

/**
 * Polls a pending group call every 3 seconds until the member is admitted to the active call,
 * then applies the group session.
 */
internal suspend fun pollPendingGroupCall(
    pendingGroupCall: MutableState<GroupCallJoinDto?>,
    notice: MutableState<String?>,
    activeGroupCall: MutableState<GroupCallJoinDto?>,
    groupParticipants: MutableState<List<GroupCallParticipantDto>>,
    activeCall: MutableState<CallCredentialsDto?>,
    groupCallActive: MutableState<Boolean>,
    repository: AuthRepository,
) {
    val pending = pendingGroupCall.value ?: return
    var lastError: Exception? = null
    while (true) {
        delay(3000L)
        try {
            val latest = repository.groupCallJoin(pending.call.id)
            // Admission needs both conditions. A join status of "waiting" keeps polling even when
            // the call is active, and so does any call status other than "active".
            if (latest.status != "waiting" && latest.call.status == "active") {
                if (pendingGroupCall.value?.call?.id != pending.call.id) return
                applyGroupSession(
                    pendingGroupCall, notice, activeGroupCall, groupParticipants,
                    activeCall, groupCallActive, latest,
                )
                return
            }
        } catch (exception: Exception) {
            lastError = exception
            break
        }
    }
    // Only the catch breaks the loop, so this runs after a failure. It clears the pending call
    // only if that call is still the same one.
    if (pendingGroupCall.value?.call?.id == pending.call.id) {
        notice.value = lastError?.message ?: "El host no te admitió"
        pendingGroupCall.value = null
    }
}
