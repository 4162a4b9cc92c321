/*
 * Downloads a video from a URL, compresses it between two cache files, and passes the prepared
 * result to uploadVideo only when compression made it smaller. File work runs on the IO
 * dispatcher. videoBusy and videoProgress show the compression stage: they are set to true and 0
 * at the start, and reset to false and -1 both before the upload and on failure. Any exception
 * ends the attempt, and its message goes to onNotice. The finally block deletes both temporary
 * files on every path.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.midanex.app.R
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

internal suspend fun compressAndSend(
    context: Context,
    url: String,
    onNotice: (String) -> Unit,
    videoBusy: MutableState<Boolean>,
    videoProgress: MutableIntState,
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    videoSendError: String,
    pendingUpload: MutableState<PendingUpload?>,
    messages: MutableState<List<ChatMessageDto>>
) {
    videoBusy.value = true
    videoProgress.intValue = 0
    val inFile = File(context.cacheDir, "compress-in-${System.currentTimeMillis()}.mp4")
    // Each call reads the clock again, so the two names carry their own timestamps.
    val outFile = File(context.cacheDir, "compress-out-${System.currentTimeMillis()}.mp4")
    try {
        val sourceBytes = downloadImageBytes(url)
        withContext(Dispatchers.IO) { inFile.writeBytes(sourceBytes) }
        withContext(Dispatchers.IO) { compressVideo(inFile, outFile) }
        val compressedBytes = withContext(Dispatchers.IO) { outFile.readBytes() }
        // Only send the result when compression actually made the file smaller.
        if (compressedBytes.isEmpty() || compressedBytes.size >= sourceBytes.size) {
            // error() throws IllegalStateException, which the catch below turns into a notice with
            // this no-gain text.
            error(context.getString(R.string.chat_video_compress_no_gain))
        }
        val ready = withContext(Dispatchers.IO) { prepareVideoFile(outFile) }
        videoBusy.value = false
        videoProgress.intValue = -1
        uploadVideo(scope, repository,    conversation,    onNotice,    videoSendError,    videoBusy,    videoProgress,    pendingUpload,    messages,    ready)
    } catch (error: Exception) {
        videoBusy.value = false
        videoProgress.intValue = -1
        // When the exception has no message, the generic compression error string is shown
        // instead.
        onNotice(error.message ?: context.getString(R.string.chat_video_compress_error))
    } finally {
        inFile.delete()
        outFile.delete()
    }
}
