/*
 * Flips a conversation's mute setting through the repository, then calls refreshLists and hands it
 * the scope, cache and all of the screen's list, request, status, error and loading holders. The
 * mute call's failure is caught, so the refresh step still runs.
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

/**
 * Must be called from a coroutine; scope is only forwarded to refreshLists, not used here.
 */
internal suspend fun toggleConversationMute(
    repository: AuthRepository,
    conversation: ChatConversationDto,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    cache: ChatCache,
    archivedMode: MutableState<Boolean>,
    archivedConversations: MutableState<List<ChatConversationDto>>,
    conversations: MutableState<List<ChatConversationDto>>,
    contacts: MutableState<List<ChatContactDto>>,
    requests: MutableState<ChatRequestsDto>,
    requestCount: MutableIntState,
    statusFeed: MutableState<StatusFeedDto?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Sends the negation of the muted flag on the passed object, so muted true sends false; on
    // failure notice gets the message, which may be null.
    runCatching { repository.chatSetMuted(conversation.id, !conversation.muted) }
        .onFailure { notice.value = it.message }
    // Lists are reloaded whether or not the mute change succeeded
    refreshLists(
        scope,
        repository,
        cache,
        archivedMode,
        archivedConversations,
        conversations,
        contacts,
        requests,
        requestCount,
        statusFeed,
        notice,
        error,
        loading,
    )
}
