/*
 * Starts a call of the given kind in a conversation and makes it the active call, clearing all
 * group call state. Failures become a user notice, and callBusy is true only while the request
 * runs.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto

internal suspend fun startCall(
    repository: AuthRepository,
    conversation: ChatConversationDto,
    kind: String,
    callBusy: MutableState<Boolean>,
    activeCall: MutableState<CallCredentialsDto?>,
    activeGroupCall: MutableState<GroupCallJoinDto?>,
    pendingGroupCall: MutableState<GroupCallJoinDto?>,
    groupParticipants: MutableState<List<GroupCallParticipantDto>>,
    groupCallActive: MutableState<Boolean>,
    notice: MutableState<String?>
) {
    callBusy.value = true
    try {
        activeCall.value = repository.callStart(conversation.id, kind)
        // Group state is reset only after callStart succeeds, so a failed start leaves any
        // existing group call as it was.
        activeGroupCall.value = null
        pendingGroupCall.value = null
        groupParticipants.value = emptyList()
        groupCallActive.value = false
    } catch (exc: Exception) {
        notice.value = exc.message ?: "No se pudo iniciar la llamada"
    } finally {
        // Cleared in finally so the busy flag drops even when the start fails.
        callBusy.value = false
    }
}
