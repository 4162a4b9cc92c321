/*
 * Uploads a status video with its MIME type, frame size, duration in milliseconds and caption,
 * then hides the composer and reloads the chat lists and status feed via refreshLists. It follows
 * the same flow as the photo upload: the caller's shared state holders are forwarded untouched,
 * and a failure only sets the notice.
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

internal suspend fun publishStatusVideo(
    repository: AuthRepository,
    bytes: ByteArray,
    mimeType: String,
    width: Int,
    height: Int,
    durationMs: Int,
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
        repository.statusCreateVideo(bytes, mimeType, width, height, durationMs, caption)
        // The composer is closed only after a successful upload; if the upload throws, this is
        // skipped and the composer stays visible.
        showStatusComposer.value = false
        refreshLists(scope, repository, cache, archivedMode, archivedConversations, conversations, contacts, requests, requestCount, statusFeed, notice, error, loading)
    } catch (failure: Exception) {
        // This catches exceptions from the upload and from refreshLists alike; when the exception
        // has no message, the fixed video text is shown.
        notice.value = failure.message ?: "No se pudo publicar el video"
    }
}
