/*
 * Fills the conversation list from the local cache, then hands every list state holder to
 * refreshLists for the server refresh. If the cache read throws or returns null, the list keeps
 * whatever it already held. The loading flag is set from what could be shown before the refresh
 * begins.
 */
package pe.midanex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.local.ChatCache

internal suspend fun loadChatConversations(
    cache: ChatCache,
    conversations: androidx.compose.runtime.MutableState<List<ChatConversationDto>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    scope: CoroutineScope,
    repository: AuthRepository,
    archivedMode: androidx.compose.runtime.MutableState<Boolean>,
    archivedConversations: androidx.compose.runtime.MutableState<List<ChatConversationDto>>,
    contacts: androidx.compose.runtime.MutableState<List<ChatContactDto>>,
    requests: androidx.compose.runtime.MutableState<ChatRequestsDto>,
    requestCount: androidx.compose.runtime.MutableIntState,
    statusFeed: androidx.compose.runtime.MutableState<StatusFeedDto?>,
    notice: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // Show cached conversations first, then refresh from the server.
    runCatching { cache.conversations() }
        .getOrNull()
        ?.let { conversations.value = it }
    // The spinner is shown only when neither the cache nor earlier state gave any conversation;
    // for example, three cached conversations give loading false.
    loading.value = conversations.value.isEmpty()
    // Runs after the cache step, so the refresh starts from the cached list and the loading value
    // just computed.
    refreshLists(
        scope = scope,
        repository = repository,
        cache = cache,
        archivedMode = archivedMode,
        archivedConversations = archivedConversations,
        conversations = conversations,
        contacts = contacts,
        requests = requests,
        requestCount = requestCount,
        statusFeed = statusFeed,
        notice = notice,
        error = error,
        loading = loading,
    )
}
