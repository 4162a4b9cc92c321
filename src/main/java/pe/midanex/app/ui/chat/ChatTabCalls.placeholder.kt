package pe.midanex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.CallDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto

// PLACEHOLDER (calls area): the chats tab's calls and the open conversation's call options, with the
// signatures of the calls branch's ChatTabCalls.kt; plain bodies until that branch reaches this one.
@Composable
internal fun ChatTabCalls(
    repository: AuthRepository,
    selected: MutableState<ChatConversationDto?>,
    notice: MutableState<String?>,
    activeCall: MutableState<CallCredentialsDto?>,
    activeGroupCall: MutableState<GroupCallJoinDto?>,
    pendingGroupCall: MutableState<GroupCallJoinDto?>,
    groupParticipants: MutableState<List<GroupCallParticipantDto>>,
    groupCallActive: MutableState<Boolean>,
    callBusy: MutableState<Boolean>,
    groupInvite: MutableState<CallDto?>,
    showCallHistory: MutableState<Boolean>,
) {
}

internal fun chatTabCallUi(
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    enabled: Boolean,
    notice: MutableState<String?>,
    activeCall: MutableState<CallCredentialsDto?>,
    activeGroupCall: MutableState<GroupCallJoinDto?>,
    pendingGroupCall: MutableState<GroupCallJoinDto?>,
    groupParticipants: MutableState<List<GroupCallParticipantDto>>,
    groupCallActive: MutableState<Boolean>,
    callBusy: MutableState<Boolean>,
    showCallHistory: MutableState<Boolean>,
) = CallUiOptions(false, false, {}, {}, {})
