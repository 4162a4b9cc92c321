/*
 * Fetches the message's video with downloadImageBytes, writes it to a cache file, runs trimVideo
 * into a second cache file, and passes the trimmed bytes to uploadVideo as a PreparedVideo. The
 * caller's videoBusy and videoProgress holders show the trim phase and are reset before
 * uploadVideo receives them. Any error is reported once through onNotice.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

// Downloads the video, trims it to [startMs, endMs] through temporary cache files and uploads the result.
internal suspend fun trimAndSend(
    context: Context,
    url: String,
    trimError: String,
    message: ChatMessageDto,
    endMs: Long,
    startMs: Long,
    onNotice: (String) -> Unit,
    videoBusy: MutableState<Boolean>,
    videoProgress: MutableIntState,
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    videoSendError: String,
    pendingUpload: MutableState<PendingUpload?>,
    messages: MutableState<List<ChatMessageDto>>,
) {
    // Progress starts at 0 for the trim phase, and -1 is the value written whenever this function
    // leaves the busy state.
    videoBusy.value = true
    videoProgress.intValue = 0
    // The trim-in and trim-out prefixes keep the two cache names apart even when both timestamps
    // read the same millisecond.
    val tmpIn = File(context.cacheDir, "trim-in-${System.currentTimeMillis()}.mp4")
    val tmpOut = File(context.cacheDir, "trim-out-${System.currentTimeMillis()}.mp4")
    try {
        val bytes = downloadImageBytes(url)
        withContext(Dispatchers.IO) {
            tmpIn.writeBytes(bytes)
        }
        withContext(Dispatchers.IO) {
            trimVideo(tmpIn, tmpOut, startMs, endMs)
        }
        val trimmedBytes = withContext(Dispatchers.IO) {
            tmpOut.readBytes()
        }
        // An empty output counts as a failed trim, and the catch below shows trimError as the
        // notice.
        if (trimmedBytes.isEmpty()) throw IllegalStateException(trimError)
        videoBusy.value = false
        videoProgress.intValue = -1
        // Width and height fall back to 0 when the source message has none; the duration is the
        // trim window, so 2000 to 7500 ms gives 5500.
        uploadVideo(
            scope,
            repository,
            conversation,
            onNotice,
            videoSendError,
            videoBusy,
            videoProgress,
            pendingUpload,
            messages,
            PreparedVideo(
                bytes = trimmedBytes,
                mimeType = "video/mp4",
                width = message.mediaWidth ?: 0,
                height = message.mediaHeight ?: 0,
                durationMs = (endMs - startMs).toInt(),
            ),
        )
    } catch (e: Exception) {
        // Errors from the download, the trim, the read and the uploadVideo call all end here, with
        // trimError when the exception has no message.
        videoBusy.value = false
        videoProgress.intValue = -1
        onNotice(e.message ?: trimError)
    } finally {
        // Runs after success and failure alike, so both cache copies are removed.
        tmpIn.delete()
        tmpOut.delete()
    }
}
