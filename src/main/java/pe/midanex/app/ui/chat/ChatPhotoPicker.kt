/*
 * Sends one picked media item in a chat. The MIME type from the content resolver chooses the video
 * or photo path, the item is prepared on Dispatchers.IO, and the result goes to uploadVideo or
 * uploadPhoto together with the shared Compose state. photoBusy is raised only for preparation and
 * lowered before each hand-off.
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

// helper: prepara en IO el video o la foto elegida y la sube;
// si algo falla, avisa con el mensaje del error o con photoError.
internal suspend fun sendPickedMedia(
    context: Context,
    uri: Uri,
    onNotice: (String) -> Unit,
    photoError: String,
    photoBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    videoSendError: String,
    videoBusy: MutableState<Boolean>,
    videoProgress: MutableIntState,
    pendingUpload: MutableState<PendingUpload?>,
    messages: MutableState<List<ChatMessageDto>>,
    photoProgress: MutableIntState,
) {
    photoBusy.value = true
    try {
        // A null MIME type becomes empty, fails the video prefix test and is therefore handled as
        // a photo.
        val type = context.contentResolver.getType(uri).orEmpty()
        if (type.startsWith("video/")) {
            // Preparation runs off the caller's dispatcher, and the state writes and upload call
            // after withContext run back on it.
            val video = withContext(Dispatchers.IO) { prepareVideo(context, uri) }
            // From here the video upload uses videoBusy and videoProgress, so the photo flag is
            // turned off first.
            photoBusy.value = false
            uploadVideo(
                scope = scope,
                repository = repository,
                conversation = conversation,
                onNotice = onNotice,
                videoSendError = videoSendError,
                videoBusy = videoBusy,
                videoProgress = videoProgress,
                pendingUpload = pendingUpload,
                messages = messages,
                video = video,
            )
        } else {
            val prepared = withContext(Dispatchers.IO) { preparePhotoForChat(context, uri) }
            photoBusy.value = false
            uploadPhoto(
                scope = scope,
                repository = repository,
                conversation = conversation,
                onNotice = onNotice,
                photoError = photoError,
                photoBusy = photoBusy,
                photoProgress = photoProgress,
                pendingUpload = pendingUpload,
                messages = messages,
                bytes = prepared.bytes,
                width = prepared.width,
                height = prepared.height,
            )
        }
    } catch (e: Exception) {
        // This clears the flag if preparation throws before the resets above. A video error with
        // no message also falls back to photoError, since videoSendError only reaches uploadVideo.
        photoBusy.value = false
        onNotice(e.message ?: photoError)
    }
}
