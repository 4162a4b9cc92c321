/*
 * Shows a row saying an upload failed, with a retry button. The button hands the pending upload
 * and the photo, audio and video error texts, busy flags and progress counters to
 * conversationScreenRetryUpload. Every dependency is held by the constructor, so the composable
 * invoke takes no arguments and the instance is called like a function.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

/**
 * Each media kind has its own error text, busy flag and progress counter, and the retry call
 * receives all of them as mutable state.
 */
internal class UploadFailedRow(
  private val uploadFailedLabel: String,
  private val scope: CoroutineScope,
  private val repository: AuthRepository,
  private val conversation: ChatConversationDto,
  private val onNotice: (String) -> Unit,
  private val photoError: String,
  private val audioSendError: String,
  private val videoSendError: String,
  private val pendingUpload: MutableState<PendingUpload?>,
  private val photoBusy: MutableState<Boolean>,
  private val photoProgress: MutableIntState,
  private val messages: MutableState<List<ChatMessageDto>>,
  private val audioBusy: MutableState<Boolean>,
  private val audioProgress: MutableIntState,
  private val videoBusy: MutableState<Boolean>,
  private val videoProgress: MutableIntState,
) {
  @Composable
  operator fun invoke() {
    Row(
    Modifier
    .padding(horizontal = 12.dp, vertical = 4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
    ) {
    Text(
    text = uploadFailedLabel,
    color = MaterialTheme.colorScheme.onErrorContainer,
    modifier = Modifier.weight(1f)
    )
    // The lambda only forwards the fields, and pendingUpload is the first argument.
    TextButton(onClick = { conversationScreenRetryUpload(
    pendingUpload, scope, repository, conversation, onNotice, photoError,
    photoBusy, photoProgress, messages, audioSendError, audioBusy, audioProgress,
    videoSendError, videoBusy, videoProgress) }) {
    // The button shows only a circular-arrow glyph, not a text label.
    Text(text = "↻")
    }
    }
  }
}
