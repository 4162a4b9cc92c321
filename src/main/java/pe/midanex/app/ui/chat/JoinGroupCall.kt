/*
 * Joins a group call: fetches the join result for the call's id, passes it with the session states
 * to applyGroupSession, then clears the invite. Exceptions become a notice instead, and the busy
 * flag covers the whole attempt.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.CallDto
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto

suspend fun joinGroupCall(
  repository: AuthRepository,
  call: CallDto,
  callBusy: MutableState<Boolean>,
  pendingGroupCall: MutableState<GroupCallJoinDto?>,
  notice: MutableState<String?>,
  activeGroupCall: MutableState<GroupCallJoinDto?>,
  groupParticipants: MutableState<List<GroupCallParticipantDto>>,
  activeCall: MutableState<CallCredentialsDto?>,
  groupCallActive: MutableState<Boolean>,
  groupInvite: MutableState<CallDto?>,
) {
  callBusy.value = true
  try {
    val join = repository.groupCallJoin(call.id)
    applyGroupSession(
      pendingGroupCall,
      notice,
      activeGroupCall,
      groupParticipants,
      activeCall,
      groupCallActive,
      join,
    )
    // Reached only if both steps above succeed, so a failed join leaves the invite in place.
    groupInvite.value = null
  } catch (error: Exception) {
    notice.value = error.message ?: "No se pudo unir a la llamada"
  } finally {
    // Runs on success and on failure alike, so the busy flag never stays set.
    callBusy.value = false
  }
}
