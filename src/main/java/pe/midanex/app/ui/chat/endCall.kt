/*
 * Tells the server a call is ending and, in the longer overload, resets the shared Compose call
 * state. The first overload only asks the repository to end the call and discards failures. The
 * second picks the server action from any active group call, then clears group state whatever the
 * server answered.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto

suspend fun endCall(
    repository: AuthRepository,
    session: CallCredentialsDto,
) {
    runCatching { repository.callEnd(session.call.id) }
}

suspend fun endCall(
  call: CallCredentialsDto,
  activeGroupCall: MutableState<GroupCallJoinDto?>,
  repository: AuthRepository,
  activeCall: MutableState<CallCredentialsDto?>,
  groupParticipants: MutableState<List<GroupCallParticipantDto>>,
  groupCallActive: MutableState<Boolean>,
) {
  val group = activeGroupCall.value
  // Server errors are ignored; local call state is cleared regardless.
  runCatching {
    if (group != null) {
      // The "host" role ends the group call; any other role leaves it.
      if (group.myRole == "host") repository.groupCallEnd(call.call.id)
      else repository.groupCallLeave(call.call.id)
    } else {
      repository.callEnd(call.call.id)
    }
  }
  // Clears activeCall only while it still holds this call's id, so a different call stored there
  // is kept.
  if (activeCall.value?.call?.id == call.call.id) {
    activeCall.value = null
  }
  activeGroupCall.value = null
  groupParticipants.value = emptyList()
  groupCallActive.value = false
}
