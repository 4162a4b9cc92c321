/*
 * Starts a reload of the chat tab's lists without suspending the caller. It launches refreshLists
 * in the given scope and passes it every state holder.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.local.ChatCache

internal fun chatTabRefresh(
    loading: MutableState<Boolean>,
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
) {
    // This is set synchronously, so the loading state shows before the coroutine runs. Nothing
    // here resets it. The flag is passed on to refreshLists.
    loading.value = true
    scope.launch { refreshLists(scope, repository, cache, archivedMode, archivedConversations, conversations, contacts, requests, requestCount, statusFeed, notice, error, loading) }
}
