/*
 * Turns a numbered request to open a conversation into the selected-conversation state. It first
 * refreshes the conversation list from the repository, then looks up the requested id. After the
 * duplicate-request guard, every path calls onConversationOpened.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.local.ChatCache

// Handles each open request only once; falls back to the cached list when the live fetch fails.
internal suspend fun openConversation(
    chatOpenRequest: Int,
    openConversationId: String?,
    onConversationOpened: () -> Unit,
    cache: ChatCache,
    openConversationMissingText: String,
    handledOpenRequest: MutableIntState,
    selected: MutableState<ChatConversationDto?>,
    focusMessageId: MutableState<String?>,
    repository: AuthRepository,
    conversations: MutableState<List<ChatConversationDto>>,
    notice: MutableState<String?>,
) {
    // Numbers at or below zero mean there is no request. For example, if handledOpenRequest holds
    // 3, another 3 returns here and a 4 goes on.
    if (chatOpenRequest <= 0 || chatOpenRequest == handledOpenRequest.value) return
    // This is recorded before the suspending fetch, so a repeat call with the same number during
    // the network call returns early.
    handledOpenRequest.value = chatOpenRequest
    if (openConversationId == null) {
        // A null id clears both the selection and the message focus, with no fetch.
        selected.value = null; focusMessageId.value = null; onConversationOpened(); return
    }
    // runCatching turns any exception from the fetch into null, so the lookup below uses the list
    // already in state.
    val live = runCatching { repository.chatConversations() }.getOrNull()
    // Only a successful fetch replaces the state list and the stored cache.
    if (live != null) { conversations.value = live; cache.saveConversations(live) }
    (live ?: conversations.value).firstOrNull { it.id == openConversationId }?.also {
        focusMessageId.value = null; selected.value = it
    } ?: run { selected.value = null; notice.value = openConversationMissingText }
    onConversationOpened()
}
