/*
 * Runs one check for the currently selected conversation and writes any live group call into
 * shared state, so the UI can show it as an invite.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.CallDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.GroupCallJoinDto

/** Offers the selected group's active call as an invite, unless a call is already running or pending. */
internal suspend fun groupCallInviteCheck(
    selected: MutableState<ChatConversationDto?>,
    activeCall: MutableState<CallCredentialsDto?>,
    pendingGroupCall: MutableState<GroupCallJoinDto?>,
    repository: AuthRepository,
    groupInvite: MutableState<CallDto?>,
) {
    val sel = selected.value ?: return
    if (sel.kind != "group") return
    if (activeCall.value != null || pendingGroupCall.value != null) return
    // A repository failure or a null result ends the check quietly and leaves any current invite
    // untouched.
    val join = runCatching { repository.groupCallActive(sel.id) }.getOrNull() ?: return

    // The ids are compared so that a call already shown as an invite is not replaced by a new
    // object for the same call.
    if (groupInvite.value?.id != join.call.id) {
        groupInvite.value = join.call
    }
}
