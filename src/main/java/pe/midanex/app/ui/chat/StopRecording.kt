/*
 * Reads a finished recording and passes its bytes to uploadAudio with a fresh random id, along
 * with the shared busy, progress, pending-upload and message state. Failures, including an empty
 * recording, surface through onNotice. The recording file is deleted whether the upload succeeds
 * or fails.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

internal suspend fun stopRecording(
    audioSendError: String,
    elapsed: Int,
    onNotice: (String) -> Unit,
    file: File,
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    audioBusy: MutableState<Boolean>,
    audioProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    messages: MutableState<List<ChatMessageDto>>
) {
    try {
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        // An empty file becomes an exception so the catch below reports audioSendError as the
        // notice.
        if (bytes.isEmpty()) throw IllegalStateException(audioSendError)
        uploadAudio(repository, conversation, bytes, elapsed, UUID.randomUUID().toString(), onNotice, audioSendError,
            audioBusy, audioProgress, pendingUpload, scope, messages)
    } catch (error: Exception) {
        // Falls back to audioSendError when the exception carries no message.
        onNotice(error.message ?: audioSendError)
    } finally {
        file.delete()
    }
}
