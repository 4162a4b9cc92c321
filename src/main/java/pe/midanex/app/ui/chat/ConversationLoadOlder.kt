/*
 * Fetches the page of messages before a given cursor, merges it into the shown list and caches the
 * result, keeping loadingOlder true while the request runs.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

internal suspend fun loadOlderMessages(
    repository: AuthRepository,
    conversation: ChatConversationDto,
    messages: MutableState<List<ChatMessageDto>>,
    cache: ChatCache,
    hasMore: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
    onNotice: (String) -> Unit,
    before: String,
) {
    loadingOlder.value = true
    try {
        val older = repository.chatMessages(conversation.id, before = before)
        // A page of 30 or more means older messages may remain. For example, 12 returned messages
        // set hasMore to false.
        hasMore.value = older.size >= 30
        if (older.isNotEmpty()) {
            messages.value = mergeMessages(older, messages.value)
            cache.saveMessages(conversation.id, messages.value)
        }
    } catch (exception: Exception) {
        onNotice(exception.message ?: "No se pudo cargar el historial")
    } finally {
        // This runs on success and on failure alike.
        loadingOlder.value = false
    }
}
