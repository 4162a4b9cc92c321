/*
 * Deletes one chat message for the current user only, then removes it from the shown list and the
 * local cache before posting the success notice.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

internal suspend fun deleteMessageForMe(
    repository: AuthRepository,
    target: ChatMessageDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    deletedLabel: String,
    deleteErrorLabel: String,
    messages: MutableState<List<ChatMessageDto>>,
) {
    try {
        // "me" deletes the message only for the current user
        repository.chatDeleteMessage(target.id, "me")
        // Filtering by id drops every entry with that id, and an id not in the list leaves it
        // unchanged.
        messages.value = messages.value.filter { it.id != target.id }
        cache.removeMessage(target.id)
        onNotice(deletedLabel)
    } catch (e: Exception) {
        onNotice(e.message ?: deleteErrorLabel)
    }
}
