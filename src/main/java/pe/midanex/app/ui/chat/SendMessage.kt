/*
 * Sends a chat message optimistically. The local copy is cached first. On success, the server's
 * version replaces it in state and cache; on error, it is marked failed and queued. The sending
 * flag is cleared on every path, and the list scrolls to the end only after a successful send.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

internal suspend fun sendMessage(
    repository: AuthRepository,
    cache: ChatCache,
    conversation: ChatConversationDto,
    clientId: String,
    text: String,
    replyTo: String?,
    local: ChatMessageDto,
    messages: MutableState<List<ChatMessageDto>>,
    hasMore: MutableState<Boolean>,
    listState: LazyListState,
    onNotice: (String) -> Unit,
    setSending: (Boolean) -> Unit,
) {
    // Saved before the network call, so the cache holds the draft while the request is pending.
    cache.saveMessage(local)
    try {
        try {
            val sent = repository.chatSendMessage(
                conversationId = conversation.id,
                clientMsgId = clientId,
                body = text,
                replyToId = replyTo,
            )
            // Filtering out the local copy by client id first keeps the sent message from
            // appearing twice.
            messages.value = mergeMessages(
                messages.value.filterNot { it.clientMsgId == clientId },
                listOf(sent),
            )
            // The server copy replaces the local one in the cache, and any queued retry for this
            // client id is dropped.
            cache.removeMessageByClientId(clientId)
            cache.saveMessage(sent)
            cache.dequeue(clientId)
        } catch (err: Exception) {
            // Mark the local copy as failed and queue it for a later retry
            messages.value = messages.value.map {
                if (it.clientMsgId == clientId) it.copy(pending = false, failed = true) else it
            }
            messages.value.firstOrNull { it.clientMsgId == clientId }?.let {
                cache.saveMessage(it)
                cache.enqueue(it)
            }
            onNotice(err.message ?: "No se pudo enviar")
            // Returning skips the scroll, but the finally block still clears the sending flag.
            return
        }
        // Outside the catch: a scroll cut short by another one (the list follows its last message too) is no failed send.
        listState.animateScrollToItem(
            conversationScreenMessageIndexInList(hasMore, messages, messages.value.lastIndex)
        )
    } finally {
        setSending(false)
    }
}
