/*
 * Uploads an already prepared video and handles the same busy, progress and pending-upload state
 * as the photo path, using video-specific state. Success merges the returned message into the
 * list. Any exception stores the prepared bytes, MIME type, dimensions and duration as a pending
 * video upload, then shows a notice.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

/** Sube un video ya preparado y mergea el mensaje resultante en la lista. */
internal suspend fun sendVideoUpload(
    repository: AuthRepository,
    conversation: ChatConversationDto,
    prepared: PreparedVideo,
    clientMsgId: String,
    onNotice: (String) -> Unit,
    videoSendError: String,
    videoBusy: MutableState<Boolean>,
    videoProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    scope: CoroutineScope,
    messages: MutableState<List<ChatMessageDto>>
) {
    videoBusy.value = true
    videoProgress.intValue = 0
    // Any earlier pending upload is discarded here, before the send, so only a failure of this
    // send leaves a record behind.
    pendingUpload.value = null
    try {
        val dto = repository.chatSendVideo(
            conversation.id,
            prepared.bytes,
            prepared.width,
            prepared.height,
            prepared.durationMs,
            prepared.mimeType,
            clientMsgId,
            { percent -> scope.launch { videoProgress.intValue = percent } }
        )
        // Example: list [A(id1, t1)] and a returned id1 leave the list unchanged, while a returned
        // id2 at t0 ends up before A.
        messages.value = (messages.value + dto).distinctBy { it.id }.sortedBy { it.createdAt }
    } catch (e: Exception) {
        // Si falla el envío, el video ya preparado queda guardado como subida pendiente.
        pendingUpload.value =
            PendingUpload(
                kind = "video", bytes = prepared.bytes, clientMsgId = clientMsgId,
                mimeType = prepared.mimeType, width = prepared.width, height = prepared.height,
                durationMs = prepared.durationMs
            )
        // The exception may have no message, so the caller's fallback text is shown instead.
        onNotice(e.message ?: videoSendError)
    } finally {
        videoBusy.value = false
        // Reset runs on success and on failure, so the busy flag and progress never stay set after
        // the call returns.
        videoProgress.intValue = -1
    }
}
