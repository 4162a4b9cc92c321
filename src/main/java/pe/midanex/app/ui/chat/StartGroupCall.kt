/*
 * Starts a group call for a conversation through the repository, then hands the result and the
 * caller's state holders to applyGroupSession; any failure lands in notice instead.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto

suspend fun startGroupCall(
    repository: AuthRepository,
    conversation: ChatConversationDto,
    kind: String,
    callBusy: MutableState<Boolean>,
    pendingGroupCall: MutableState<GroupCallJoinDto?>,
    notice: MutableState<String?>,
    activeGroupCall: MutableState<GroupCallJoinDto?>,
    groupParticipants: MutableState<List<GroupCallParticipantDto>>,
    activeCall: MutableState<CallCredentialsDto?>,
    groupCallActive: MutableState<Boolean>
) {
    callBusy.value = true
    try {
        // If groupCallStart throws, applyGroupSession is never called, so this call leaves its
        // state holders unchanged.
        applyGroupSession(
            pendingGroupCall,
            notice,
            activeGroupCall,
            groupParticipants,
            activeCall,
            groupCallActive,
            repository.groupCallStart(conversation.id, kind)
        )
    } catch (e: Exception) {
        // Uses a fixed message when the exception has none.
        notice.value = e.message ?: "No se pudo iniciar la llamada grupal"
    } finally {
        // Runs on both success and failure, so callBusy is false once this returns.
        callBusy.value = false
    }
}
