/*
 * Reloads the chat screen's state from the repository and writes each result straight into the
 * caller's Compose state holders. Conversations for the current archive mode load first, then
 * contacts, requests, status feed and notifications, and finally the outbox is flushed. Any
 * exception in that chain stops the remaining steps and falls back to cached conversations;
 * loading is cleared in every case.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.local.ChatCache
import pe.midanex.app.data.local.OutboxFlusher

internal suspend fun refreshLists(
    scope: CoroutineScope,
    repository: AuthRepository,
    cache: ChatCache,
    archivedMode: MutableState<Boolean>,
    archivedConversations: MutableState<List<ChatConversationDto>>,
    conversations: MutableState<List<ChatConversationDto>>,
    contacts: MutableState<List<ChatContactDto>>,
    requests: MutableState<ChatRequestsDto>,
    requestCount: MutableIntState,
    statusFeed: MutableState<StatusFeedDto?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    try {
        try {
            val loaded = repository.chatConversations(archivedMode.value)
            if (archivedMode.value) archivedConversations.value = loaded
            else conversations.value = loaded
            // Only the non-archived list is cached, which is what the fallback in the catch block
            // restores.
            if (!archivedMode.value) cache.saveConversations(loaded)
            contacts.value = repository.chatContacts()
            requests.value = repository.chatRequests()
            requestCount.intValue = requests.value.incoming.size
            // A status feed failure keeps the previous feed rather than aborting the whole
            // refresh.
            statusFeed.value = runCatching { repository.statusFeed() }.getOrNull() ?: statusFeed.value
            showNotifications(repository, notice)
            OutboxFlusher.flush(cache, repository)
            // Reached only when every step above succeeded, so a stale error disappears.
            error.value = null
        } catch (exc: Exception) {
            // Fall back to the cached conversations; a cache failure is ignored
            if (conversations.value.isEmpty()) runCatching { conversations.value = cache.conversations() }
            error.value = exc.message ?: "chat"
        }
    } finally {
        // Runs on success and on failure, so the loading indicator never stays on.
        loading.value = false
    }
}
