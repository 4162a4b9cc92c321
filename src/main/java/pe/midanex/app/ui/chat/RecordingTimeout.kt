/*
 * Caps a voice recording at one minute. run returns at once if nothing is recording. Otherwise it
 * waits sixty seconds and, if recording is still true, hands all recorder, upload and message
 * state to stopRecording.
 */
package pe.midanex.app.ui.chat

import android.media.MediaRecorder
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

internal class RecordingTimeout(
    private val recording: MutableState<Boolean>,
    private val onNotice: (String) -> Unit,
    private val audioTooShort: String,
    private val scope: CoroutineScope,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val recordingStartedAt: MutableState<Long>,
    private val audioSendError: String,
    private val repository: AuthRepository,
    private val conversation: ChatConversationDto,
    private val audioBusy: MutableState<Boolean>,
    private val audioProgress: MutableIntState,
    private val pendingUpload: MutableState<PendingUpload?>,
    private val messages: MutableState<List<ChatMessageDto>>
) {
    suspend fun run() {
        // Recording is checked only when run starts, so a recording that begins later needs
        // another call.
        if (!recording.value) return
        // Stop and send automatically once a recording has run for a minute.
        delay(60_000)
        // This is checked again after the delay because recording may have stopped in the
        // meantime. The trailing true tells stopRecording that this is the timed stop.
        if (recording.value) {
            stopRecording(onNotice, audioTooShort, scope, recorder, recordingFile, recordingStartedAt, recording, audioSendError, repository, conversation, audioBusy, audioProgress, pendingUpload, messages, true)
        }
    }
}
