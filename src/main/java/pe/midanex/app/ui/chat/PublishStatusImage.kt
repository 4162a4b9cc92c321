/*
 * Uploads a status photo with its pixel width, height and caption, then closes the composer and
 * reloads the chat lists and status feed through refreshLists. The caller's Compose state holders
 * are passed through unchanged so refreshLists can write the reloaded data into them. On any
 * exception only the notice is set.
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

internal suspend fun publishStatusImage(
    repository: AuthRepository,
    bytes: ByteArray,
    width: Int,
    height: Int,
    caption: String,
    showStatusComposer: MutableState<Boolean>,
    scope: CoroutineScope,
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
    try {
        repository.statusCreateImage(bytes, width, height, caption)
        // This runs only after the upload returns, so a failed upload leaves the composer open for
        // another attempt.
        showStatusComposer.value = false
        refreshLists(scope, repository, cache, archivedMode, archivedConversations, conversations, contacts, requests, requestCount, statusFeed, notice, error, loading)
    } catch (failure: Exception) {
        // Exceptions from both the upload and the refreshLists call land here; a null message
        // falls back to the fixed text.
        notice.value = failure.message ?: "No se pudo publicar la foto"
    }
}
