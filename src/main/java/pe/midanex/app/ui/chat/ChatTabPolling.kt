/*
 * Polls the repository every 4 seconds and writes the conversations, cache, requests and
 * incoming-request count into shared state. Each round then shows notifications and flushes the
 * outbox. The loop stops once the scope is cancelled or a conversation is selected, and the caller
 * has to launch it again to resume.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.local.ChatCache
import pe.midanex.app.data.local.OutboxFlusher

// Refreshes conversations and requests every few seconds while no conversation is open.
internal suspend fun pollChat(
    scope: CoroutineScope,
    selected: MutableState<ChatConversationDto?>,
    repository: AuthRepository,
    cache: ChatCache,
    conversations: MutableState<List<ChatConversationDto>>,
    requests: MutableState<ChatRequestsDto>,
    requestCount: MutableIntState,
    notice: MutableState<String?>,
) {
    // The condition is checked only between rounds, so selecting a conversation ends polling after
    // the current delay.
    while (scope.isActive && selected.value == null) {
        // A failure skips the rest of that round but keeps any earlier writes. The next round
        // starts again from the top.
        runCatching {
            conversations.value = repository.chatConversations()
            cache.saveConversations(conversations.value)
            requests.value = repository.chatRequests()
            requestCount.intValue = requests.value.incoming.size
            showNotifications(repository, notice)
            OutboxFlusher.flush(cache, repository)
        }
        delay(4_000)
    }
}
