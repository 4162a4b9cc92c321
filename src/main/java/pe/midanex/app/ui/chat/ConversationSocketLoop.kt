/*
 * Keeps a chat socket open for one conversation and applies its events to the shared message list,
 * the cache and the typing state. Events for any other conversation are ignored. When a token is
 * missing, a connection ends or a connection fails, the loop marks the socket as disconnected,
 * refetches and merges the conversation's messages, then waits before retrying.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatEventDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.ChatReactionDto
import pe.midanex.app.data.ChatSocket
import pe.midanex.app.data.local.ChatCache

suspend fun conversationSocketLoop(
    scope: CoroutineScope,
    repository: AuthRepository,
    socket: ChatSocket,
    socketConnected: MutableState<Boolean>,
    conversation: ChatConversationDto,
    onMembershipEvent: (type: String) -> Unit,
    cache: ChatCache,
    messages: MutableState<List<ChatMessageDto>>,
    peerTyping: MutableState<Boolean>,
    typingTick: MutableIntState,
) {
    // Retry delay in milliseconds. It doubles after each failed or ended attempt up to 5000,
    // giving 1000, 2000, 4000, 5000, 5000, and onOpen sets it back to 1000 once a connection
    // succeeds.
    var backoff = 1000L
    // Each event starts its own coroutine on the given scope, so the socket callback returns
    // without waiting for the state updates or cache writes.
    val onEvent: (ChatEventDto) -> Unit = { event ->
        scope.launch {
            when {
                // New messages go through mergeMessages rather than a plain append, and are cached
                // only when they belong to this conversation.
                event.type == "message" -> event.message?.let { m ->
                    if (m.conversationId == conversation.id) {
                        messages.value = mergeMessages(messages.value, listOf(m))
                        cache.saveMessage(m)
                    }
                }
                // A deletion event with no messageId changes nothing.
                event.type == "message_deleted" && event.conversationId == conversation.id -> {
                    val id = event.messageId
                    if (id != null) {
                        messages.value = messages.value.filterNot { it.id == id }
                        cache.removeMessage(id)
                    }
                }
                // A read event carries no message id, so every message sent by this user is marked
                // read at once.
                event.type == "read" && event.conversationId == conversation.id -> {
                    messages.value = messages.value.map { if (it.mine) it.copy(read = true) else it }
                }
                // The tick also changes when the flag is already true, so each typing event is a
                // distinct state change.
                event.type == "typing" && event.conversationId == conversation.id -> {
                    peerTyping.value = true
                    typingTick.intValue += 1
                }
                // An edit replaces a message with the same id in the list and never adds one. The
                // edited message is still saved to the cache.
                event.type == "message_edited" -> event.message?.let { m ->
                    if (m.conversationId == conversation.id) {
                        messages.value = messages.value.map { if (it.id == m.id) m else it }
                        cache.saveMessage(m)
                    }
                }
                event.type == "message_reaction" && event.conversationId == conversation.id -> {
                    val mid = event.messageId
                    val emoji = event.emoji
                    val uid = event.userId
                    if (mid != null && emoji != null && uid != null) {
                        messages.value = messages.value.map { m ->
                            if (m.id != mid) m else {
                                // Drops this user's existing reaction with the same emoji first,
                                // so adding it again cannot duplicate it. For example, user 7
                                // adding a heart twice leaves one heart. A removed value of null
                                // counts as an add.
                                val others = m.reactions.filterNot { it.userId == uid && it.emoji == emoji }
                                val reactions = if (event.removed == true) others
                                else others + ChatReactionDto(userId = uid, emoji = emoji)
                                m.copy(reactions = reactions)
                            }
                        }
                    }
                }
                // Membership and group changes are passed on by type name to the caller.
                event.conversationId == conversation.id &&
                    event.type in setOf(
                        "participant_added",
                        "participant_removed",
                        "role_changed",
                        "group_updated",
                        "group_deleted",
                    ) -> onMembershipEvent(event.type)
            }
        }
    }
    // Cancelling the calling coroutine ends the loop, either here or inside delay.
    while (currentCoroutineContext().isActive) {
        // Without a token there is no connect attempt; the loop only backs off and tries again.
        val token = repository.chatTokenFresh()
        if (token == null) {
            socketConnected.value = false
            delay(backoff)
            backoff = minOf(backoff * 2, 5000L)
            continue
        }
        try {
            // The code below runs once connect returns or throws, so each pass of the loop is one
            // connection attempt.
            socket.connect(
                token = token,
                onOpen = { socketConnected.value = true; backoff = 1000L },
                onEvent = onEvent,
            )
        } catch (e: Exception) {
            // cae al reconnect de abajo
        }
        socketConnected.value = false
        // Fetches the messages after a disconnect to fill any gap. If the fetch fails, the current
        // list is kept.
        runCatching {
            messages.value = mergeMessages(
                messages.value,
                repository.chatMessages(conversation.id),
            )
        }
        delay(backoff)
        backoff = minOf(backoff * 2, 5000L)
    }
}
