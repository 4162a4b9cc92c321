/*
 * Refreshes the pending join requests of a group, only for callers allowed to manage it.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.GroupJoinRequestDto

internal suspend fun loadGroupJoinRequests(
    canManage: Boolean,
    repository: AuthRepository,
    detail: ChatConversationDto,
    joinRequests: MutableState<List<GroupJoinRequestDto>>,
) {
    // Without management rights no request is made and the list keeps whatever it held.
    if (!canManage) {
        return
    }
    // Failures are ignored; the previous list stays in place.
    runCatching { repository.chatJoinRequests(detail.id) }.onSuccess { joinRequests.value = it }
}
