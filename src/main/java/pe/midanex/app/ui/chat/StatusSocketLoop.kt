/*
 * Keeps a status socket connected while the coroutine is active and routes its events into shared
 * Compose state: started group calls become invites, ended calls clear any matching call state,
 * and status events trigger a reload. After connect returns or throws, the loop waits and tries
 * again.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.CallDto
import pe.midanex.app.data.ChatSocket
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.StatusViewDto

internal suspend fun CoroutineScope.statusSocketLoop(
    repository: AuthRepository,
    statusSocket: ChatSocket,
    scope: CoroutineScope,
    activeCall: MutableState<CallCredentialsDto?>,
    pendingGroupCall: MutableState<GroupCallJoinDto?>,
    groupInvite: MutableState<CallDto?>,
    activeGroupCall: MutableState<GroupCallJoinDto?>,
    groupParticipants: MutableState<List<GroupCallParticipantDto>>,
    groupCallActive: MutableState<Boolean>,
    statusFeed: MutableState<StatusFeedDto?>,
    statusViewsFor: MutableState<String?>,
    statusViews: MutableState<List<StatusViewDto>>,
) {
    // Reconnect with doubling backoff, capped at 10 s and reset once connected.
    var backoff = 1_000L
    while (isActive) {
        val token = repository.chatTokenFresh()
        // Without a token, the loop waits and retries, and the wait grows as 1 s, 2 s, 4 s, 8 s,
        // then stays at 10 s.
        if (token == null) {
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(10_000L)
            continue
        }
        try {
            // Any state change from the socket resets the wait to 1 s, so the first retry after a
            // drop is short again.
            statusSocket.connect(token = token,
                onStateChange = {
                    backoff = 1_000L
                },
                onEvent = { event ->
                    if (event.type == "group_call_started" && event.call != null) {

                        val incoming = event.call
                        // An invite is offered only when there is no active call and no pending
                        // join, the same guard that groupCallInviteCheck uses.
                        if (incoming.status == "active" && activeCall.value == null && pendingGroupCall.value == null
                        ) {
                            groupInvite.value = incoming
                        }
                    } else if (event.type == "call_ended" && event.call != null) {

                        val endedId = event.call.id
                        // The three states are checked separately because one ended call may be
                        // held in more than one of them.
                        if (activeGroupCall.value?.call?.id == endedId) {
                            activeGroupCall.value = null
                            groupParticipants.value = emptyList()
                            activeCall.value = null
                            groupCallActive.value = false
                        }
                        if (pendingGroupCall.value?.call?.id == endedId) {
                            pendingGroupCall.value = null
                        }
                        if (groupInvite.value?.id == endedId) {
                            groupInvite.value = null
                        }
                    } else if (event.type.startsWith("status_")) {

                        // statusEventLoad suspends, so it runs in a coroutine on the given scope
                        // rather than inside the callback.
                        scope.launch {
                            statusEventLoad(event, repository, statusFeed, statusViewsFor, statusViews)
                        }
                    }
                })
        } catch (ignored: Exception) {
        }
        // This is reached after a normal return or a swallowed exception, and each pass doubles
        // the wait.
        delay(backoff)
        backoff = (backoff * 2).coerceAtMost(10_000L)
    }
}
