/*
 * Suspend request that sends the selected ids to chatAddGroupMembers for this conversation and
 * returns the updated conversation it gets back.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto

private class GroupAddMembersRequest(
    private val repository: AuthRepository,
    private val detail: ChatConversationDto,
    private val selected: MutableState<Set<String>>,
) : suspend () -> ChatConversationDto {
    override suspend fun invoke(): ChatConversationDto {
        val id = detail.id
        // The selection is read when the request is invoked, not when it is built, so the latest
        // selection is sent.
        val ids = selectedIds(selected).toList()
        return repository.chatAddGroupMembers(id, ids)
    }
}
