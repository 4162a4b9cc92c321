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

// Placeholder for the chat area's refreshLists (RefreshLists.kt), in the form its callers use (scope first).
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
    loading: MutableState<Boolean>,
) {
}
