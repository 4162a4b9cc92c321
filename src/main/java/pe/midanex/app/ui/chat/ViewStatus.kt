/*
 * Records a view of a status by its id, and only when that call succeeds reloads conversations,
 * archived conversations, contacts, requests and the status feed through refreshLists. Unlike the
 * publish helpers, it reports nothing to the user on failure, and it leaves the notice untouched
 * on success.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.StatusDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.local.ChatCache

internal suspend fun viewStatus(
    scope: CoroutineScope,
    repository: AuthRepository,
    status: StatusDto,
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
    loading: MutableState<Boolean>,
) {
    // runCatching turns a thrown exception into a failed Result, and with no onFailure handler
    // nothing is written to the notice or error state.
    runCatching {
        repository.statusView(status.id)
    }.onSuccess {
        // Failures are ignored; lists are reloaded only after a recorded view.
        refreshLists(scope, repository, cache, archivedMode, archivedConversations, conversations, contacts, requests, requestCount, statusFeed, notice, error, loading)
    }
}
