/*
 * Runs the keyed effects over the call state that ChatTab owns and draws, when their states call
 * for them, the group-call invite, the waiting room, the call overlay and the call history. Each
 * effect key is a call id or the open conversation, so a new or finished call cancels the previous
 * poller and starts the next. chatTabCallUi packages the start actions for one open conversation.
 * applyGroupSession is the common step that sends a join answer either to the waiting state or
 * into the active call. CallHistoryDialog loads up to 50 past calls once and labels them through
 * callStatusLabel.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.CallDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto

/**
 * The chats tab's calls: the calls this user starts or joins from a conversation (1:1 and group), with their
 * pollers, the group-call invite, the wait to be admitted, the call overlay and the call history. ChatTab holds the
 * states (its status socket loop writes them too) and calls this once.
 */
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
    // This scope belongs to ChatTabCalls, so the launched call actions are tied to its time in
    // composition.
    val scope = rememberCoroutineScope()
    // Rechecks for a group-call invite whenever the open conversation, the active call or the
    // waiting call changes.
    LaunchedEffect(selected.value?.id, activeCall.value, pendingGroupCall.value) {
        groupCallInviteCheck(selected, activeCall, pendingGroupCall, repository, groupInvite)
    }
    // Keyed on the active call's id: a new call restarts the poll, and when the call becomes null
    // the key changes and the old poll is cancelled.
    LaunchedEffect(activeCall.value?.call?.id) { pollCallStatus(activeCall, groupCallActive, repository) }
    LaunchedEffect(activeGroupCall.value?.call?.id) {
        pollGroupCallJoin(activeCall, activeGroupCall, groupParticipants, groupCallActive, notice, repository)
    }
    // When the waiting call is cleared, its id key becomes null and the running
    // pollPendingGroupCall is cancelled.
    LaunchedEffect(pendingGroupCall.value?.call?.id) {
        pollPendingGroupCall(pendingGroupCall, notice, activeGroupCall, groupParticipants, activeCall, groupCallActive, repository)
    }

    // The invite stays in state while a call is active or waiting and is only hidden. If it is
    // still set when both become null, the dialog shows again.
    groupInvite.value?.takeIf { activeCall.value == null && pendingGroupCall.value == null }?.let { invite ->
        AlertDialog(
            onDismissRequest = { groupInvite.value = null },
            title = { Text("Llamada grupal en curso") },
            text = { Text(invite.peer.displayName) },
            confirmButton = {
                TextButton(enabled = !callBusy.value, onClick = {
                    scope.launch {
                        joinGroupCall(
                            repository, invite, callBusy, pendingGroupCall, notice, activeGroupCall, groupParticipants,
                            activeCall, groupCallActive, groupInvite,
                        )
                    }
                }) { Text("Unirme") }
            },
            dismissButton = { TextButton(onClick = { groupInvite.value = null }) { Text("Ahora no") } },
        )
    }
    // The empty onDismissRequest means back and outside taps do nothing, so only the leave button
    // ends the wait. It clears the waiting state before the cancel request is sent, so the dialog
    // disappears at once.
    pendingGroupCall.value?.let { pending ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Sala de espera") },
            text = { Text("Esperando que el anfitrión te admita en la llamada de ${pending.call.peer.displayName}.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingGroupCall.value = null
                    scope.launch { cancelPendingGroupCall(repository, pending) }
                }) { Text("Salir de la espera") }
            },
        )
    }
    // The overlay is shown only while activeCall is set. A group join whose credentials came back
    // null enters the group state but shows no overlay.
    activeCall.value?.let { call ->
        val group = activeGroupCall.value
        // With no group, isHost and canModerate are both false. Only "host" counts as host, while
        // "host" and "moderator" can moderate.
        CallOverlay(
            session = call,
            isGroupCall = group != null,
            isHost = group?.myRole == "host",
            canModerate = group?.myRole == "host" || group?.myRole == "moderator",
            participants = groupParticipants.value,
            onModerate = { id, action -> scope.launch { moderateGroupCall(repository, call, id, action, notice) } },
            onAdmit = { id -> scope.launch { admitGroupCallUser(repository, call, id, notice) } },
            onReject = { id -> scope.launch { rejectGroupCallUser(repository, call, id, notice) } },
            onRole = { id, role -> scope.launch { changeGroupRole(repository, call, id, role, notice) } },
            onRaiseHand = { scope.launch { raiseHand(repository, call, notice) } },
            onMuteAll = { scope.launch { muteAll(repository, call, notice) } },
            onEnd = {
                scope.launch { endCall(call, activeGroupCall, repository, activeCall, groupParticipants, groupCallActive) }
            },
            onClosed = { if (activeCall.value?.call?.id == call.call.id) activeCall.value = null },
        )
    }
    // The dialog is shown while the flag is set, and the Cerrar button and dismissal both clear
    // it.
    if (showCallHistory.value) {
        CallHistoryDialog(repository, onDismiss = { showCallHistory.value = false })
    }
}

/** The call options of the open conversation [conversation], for its top bar and menu. */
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
) = CallUiOptions(
    enabled = enabled,
    busy = callBusy.value,
    onStart = { kind ->
        scope.launch {
            // A single call takes the call states and the busy flag, and startCall is what updates
            // them.
            startCall(
                repository, conversation, kind, callBusy, activeCall, activeGroupCall, pendingGroupCall,
                groupParticipants, groupCallActive, notice,
            )
        }
    },
    onGroupStart = { kind ->
        scope.launch {
            // A group start gets the same states so the answer can go through the waiting room or
            // straight into the call.
            startGroupCall(
                repository, conversation, kind, callBusy, pendingGroupCall, notice, activeGroupCall,
                groupParticipants, activeCall, groupCallActive,
            )
        }
    },
    onHistory = { showCallHistory.value = true },
)

/** Puts a group-call answer in place: still waiting for the host, or in the call with its credentials. */
internal fun applyGroupSession(
    pendingGroupCall: MutableState<GroupCallJoinDto?>,
    notice: MutableState<String?>,
    activeGroupCall: MutableState<GroupCallJoinDto?>,
    groupParticipants: MutableState<List<GroupCallParticipantDto>>,
    activeCall: MutableState<CallCredentialsDto?>,
    groupCallActive: MutableState<Boolean>,
    join: GroupCallJoinDto,
) {
    // Only the status "waiting" keeps the user in the waiting room. Any other status falls through
    // and enters the call with whatever credentials came back.
    if (join.status == "waiting") {
        pendingGroupCall.value = join
        notice.value = "Esperando que el anfitrión te admita."
        return
    }
    // Clearing the waiting state first hides the waiting dialog and, through its id key, stops the
    // pending poller.
    pendingGroupCall.value = null
    activeGroupCall.value = join
    groupParticipants.value = join.participants
    activeCall.value = join.credentialsOrNull()
    // groupCallActive becomes true even when credentialsOrNull returned null.
    groupCallActive.value = true
}

@Composable
private fun CallHistoryDialog(repository: AuthRepository, onDismiss: () -> Unit) {
    // null means still loading, as opposed to an empty list, which means no calls.
    val calls = remember { mutableStateOf<List<CallDto>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Requests at most 50 calls, once, when the dialog opens.
        runCatching { repository.callHistory(50) }
            .onSuccess { calls.value = it }
            .onFailure { error.value = it.message ?: "No se pudo cargar el historial" }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Historial de llamadas") },
        text = {
            Column {
                val list = calls.value
                when {
                    // The error is checked first, so a failed load shows its message instead of
                    // the loading text.
                    error.value != null -> Text(error.value!!)
                    list == null -> Text("Cargando…")
                    list.isEmpty() -> Text("Todavía no hay llamadas.")
                    else -> list.forEach { call ->
                        val kind = if (call.kind == "video") "Videollamada" else "Llamada de voz"
                        val direction = if (call.mine) "saliente" else "entrante"
                        Text("${call.peer.displayName} · $kind $direction · ${callStatusLabel(call.status)}")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
    )
}

/**
 * Any status not listed, including unknown ones, falls back to "terminada".
 */
private fun callStatusLabel(status: String) = when (status) {
    "ringing" -> "sonando"
    "active" -> "en curso"
    "rejected" -> "rechazada"
    "missed" -> "sin respuesta"
    else -> "terminada"
}
