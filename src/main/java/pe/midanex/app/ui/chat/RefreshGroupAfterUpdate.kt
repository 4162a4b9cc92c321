/*
 * Reacts to a group update event. The type "group_deleted" closes the open conversation, and any
 * other type, including null, reloads the group. The conversation lists are refreshed afterwards.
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
 * Example: for type "member_added" on group g, a successful chatGroup(g.id) replaces selected, and
 * it replaces groupInfoTarget only when that already shows g. A failed reload is taken to mean the
 * user left the group, so the conversation closes. refreshLists runs after either branch, whether
 * or not the reload succeeded.
 */
internal suspend fun refreshGroupAfterUpdate(type: String?, selected: MutableState<ChatConversationDto?>, notice: MutableState<String?>, repository: AuthRepository, current: ChatConversationDto, groupInfoTarget: MutableState<ChatConversationDto?>, scope: CoroutineScope, cache: ChatCache, archivedMode: MutableState<Boolean>, archivedConversations: MutableState<List<ChatConversationDto>>, conversations: MutableState<List<ChatConversationDto>>, contacts: MutableState<List<ChatContactDto>>, requests: MutableState<ChatRequestsDto>, requestCount: MutableIntState, statusFeed: MutableState<StatusFeedDto?>, error: MutableState<String?>, loading: MutableState<Boolean>,) { if (type == "group_deleted") { selected.value = null; notice.value = "El grupo fue eliminado" } else { runCatching { repository.chatGroup(current.id) }.onSuccess { selected.value = it; if (groupInfoTarget.value?.id == it.id) groupInfoTarget.value = it }.onFailure { selected.value = null; notice.value = "Ya no participas en este grupo" } }; refreshLists(scope, repository, cache, archivedMode, archivedConversations, conversations, contacts, requests, requestCount, statusFeed, notice, error, loading) }
