/*
 * Sends recorded audio bytes with repository.chatSendAudio, feeds its percentage callbacks into
 * audioProgress and merges the returned message into the shared messages list. When sending fails,
 * the bytes, duration and clientMsgId are kept in pendingUpload for a later retry. The busy flag
 * and progress are reset on every exit.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

// Sends a voice message; on failure it is kept as a pending upload so it can be retried.
internal suspend fun uploadAudio(
    repository: AuthRepository,
    conversation: ChatConversationDto,
    bytes: ByteArray,
    durationMs: Int,
    clientMsgId: String,
    onNotice: (String) -> Unit,
    audioSendError: String,
    audioBusy: MutableState<Boolean>,
    audioProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    scope: CoroutineScope,
    messages: MutableState<List<ChatMessageDto>>,
) {
    audioBusy.value = true
    audioProgress.intValue = 0
    // Clears any earlier pending upload so that only this attempt's failure, if any, is kept.
    pendingUpload.value = null
    try {
        val message = repository.chatSendAudio(
            conversationId = conversation.id,
            bytes = bytes,
            durationMs = durationMs,
            clientMsgId = clientMsgId,
            onProgress = { pct ->
                scope.launch {
                    // Each percentage is written from a coroutine launched in scope, not directly
                    // inside the callback.
                    audioProgress.intValue = pct
                }
            },
        )
        // distinctBy keeps the first entry per id, so a message already in the list with this id
        // wins over the returned copy; the result is then ordered by createdAt.
        messages.value =
            (messages.value + message).distinctBy { it.id }.sortedBy { it.createdAt }
    } catch (e: Exception) {
        // The same clientMsgId is kept so that a retry sends with this attempt's identifier.
        pendingUpload.value =
            PendingUpload(
                kind = "audio",
                bytes = bytes,
                clientMsgId = clientMsgId,
                durationMs = durationMs,
            )
        onNotice(e.message ?: audioSendError)
    } finally {
        // Runs after success and failure alike, so the busy flag does not stay set.
        audioBusy.value = false
        audioProgress.intValue = -1
    }
}
