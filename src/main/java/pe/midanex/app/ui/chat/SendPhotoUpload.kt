/*
 * Uploads one photo and drives caller-owned Compose state around it: a busy flag, a progress
 * percentage and a pending-upload slot. On success the returned message is merged into the list.
 * On any exception the bytes and dimensions are kept as a pending image upload and a notice is
 * shown.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

/** Sube una foto al backend y mergea el mensaje resultante en la lista. */
internal suspend fun sendPhotoUpload(
    repository: AuthRepository,
    conversation: ChatConversationDto,
    bytes: ByteArray,
    width: Int,
    height: Int,
    clientMsgId: String,
    onNotice: (String) -> Unit,
    photoError: String,
    photoBusy: MutableState<Boolean>,
    photoProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    scope: CoroutineScope,
    messages: MutableState<List<ChatMessageDto>>
) {
    photoBusy.value = true
    photoProgress.intValue = 0
    // Clearing the slot first drops any earlier failed upload; a new record is stored only if this
    // attempt also fails.
    pendingUpload.value = null
    try {
        val dto = repository.chatSendImage(
            conversation.id,
            bytes,
            width,
            height,
            clientMsgId,
            { percent -> scope.launch { photoProgress.intValue = percent } }
        )
        // distinctBy keeps the first entry per id, so a message already in the list wins over the
        // returned copy; sorting restores createdAt order.
        messages.value = (messages.value + dto).distinctBy { it.id }.sortedBy { it.createdAt }
    } catch (e: Exception) {
        // Si falla el envío, la foto queda guardada como subida pendiente.
        pendingUpload.value =
            PendingUpload(kind = "image", bytes = bytes, clientMsgId = clientMsgId, width = width, height = height)
        onNotice(e.message ?: photoError)
    } finally {
        photoBusy.value = false
        // -1 means no upload is running, unlike the 0 set at the start.
        photoProgress.intValue = -1
    }
}
