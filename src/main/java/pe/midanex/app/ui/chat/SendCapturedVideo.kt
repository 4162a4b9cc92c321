/*
 * Prepares a captured video on the IO dispatcher and passes the result to uploadVideo along with
 * the upload state holders and the message list. photoBusy covers only the preparation step; the
 * upload is tracked through videoBusy and videoProgress.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

internal suspend fun sendCapturedVideo(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    photoBusy: MutableState<Boolean>,
    videoBusy: MutableState<Boolean>,
    videoProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    messages: MutableState<List<ChatMessageDto>>,
    onNotice: (String) -> Unit,
    videoSendError: String,
) {
    photoBusy.value = true
    try {
        val video = withContext(Dispatchers.IO) { prepareVideo(context, uri) }
        photoBusy.value = false
        uploadVideo(scope, repository, conversation, onNotice, videoSendError, videoBusy, videoProgress, pendingUpload, messages, video)
    } catch (exception: Exception) {
        // Both this branch and the success path clear photoBusy; an exception thrown by
        // uploadVideo also lands here, after the flag is already false.
        photoBusy.value = false
        onNotice(exception.message ?: videoSendError)
    }
}
