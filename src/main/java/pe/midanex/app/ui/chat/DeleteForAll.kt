/*
 * Deletes one chat message for every participant, then drops it from the shown list and the local
 * cache and reports success through onNotice.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

internal suspend fun deleteMessageForAll(
    repository: AuthRepository,
    target: ChatMessageDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    deletedLabel: String,
    deleteErrorLabel: String,
    messages: MutableState<List<ChatMessageDto>>,
) {
    try {
        // "all" deletes the message for every participant
        repository.chatDeleteMessage(target.id, "all")
        messages.value = messages.value.filter { it.id != target.id }
        cache.removeMessage(target.id)
        onNotice(deletedLabel)
    } catch (e: Exception) {
        // If any step throws, the steps after it are skipped, and the exception's own message is
        // preferred over the fallback label.
        onNotice(e.message ?: deleteErrorLabel)
    }
}
