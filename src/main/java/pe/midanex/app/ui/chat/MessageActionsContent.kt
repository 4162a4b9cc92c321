/*
 * Renders the action menu for one chat message as a column of buttons, showing each one only when
 * the message's kind, ownership and pending or failed flags allow it. It keeps no state of its
 * own: most buttons store the message in a caller-owned MutableState holder and set actionTarget
 * to null, which closes the menu and hands the follow-up to whoever reads that holder. Reactions
 * and video compression instead launch coroutines on the supplied scope, passing the repository
 * and shared message list to reactToMessage and compressAndSend.
 */
package pe.midanex.app.ui.chat

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

@Composable
internal fun MessageActionsContent(
  target: ChatMessageDto,
  clipboard: ClipboardManager,
  onNotice: (String) -> Unit,
  copiedLabel: String,
  context: Context,
  scope: CoroutineScope,
  repository: AuthRepository,
  conversation: ChatConversationDto,
  videoSendError: String,
  actionTarget: MutableState<ChatMessageDto?>,
  messages: MutableState<List<ChatMessageDto>>,
  editTarget: MutableState<ChatMessageDto?>,
  editBody: MutableState<String>,
  replyTarget: MutableState<ChatMessageDto?>,
  trimTarget: MutableState<ChatMessageDto?>,
  videoBusy: MutableState<Boolean>,
  videoProgress: MutableIntState,
  pendingUpload: MutableState<PendingUpload?>,
  forwardTarget: MutableState<ChatMessageDto?>,
  deleteTarget: MutableState<ChatMessageDto?>,
  reportTarget: MutableState<ChatMessageDto?>,
) {
  Column {
    // Copy is offered only for text messages, so target.body is the message text copied as-is.
    if (target.kind == "text") {
      TextButton(
        onClick = {
          clipboard.setText(AnnotatedString(target.body))
          actionTarget.value = null
          onNotice(copiedLabel)
        },
      ) { Text("Copiar") }
    }
    // Quick-react bar.
    Row {
      // Each emoji button clears actionTarget before launching, so the menu closes without waiting
      // for the reaction call to finish.
      listOf("👍", "❤", "😂", "😮").forEach { e ->
        TextButton(
          onClick = {
            actionTarget.value = null
            scope.launch {
              reactToMessage(repository, target, e, messages, onNotice)
            }
          },
        ) { Text(text = e) }
      }
    }
    // Editing needs an own text message that is neither pending nor failed; editBody is seeded
    // with the current body so the editor starts from the existing text.
    if (target.mine && target.kind == "text" && !target.pending && !target.failed) {
      TextButton(
        onClick = {
          editTarget.value = target
          editBody.value = target.body
          actionTarget.value = null
        },
      ) { Text("Editar") }
    }
    TextButton(
      onClick = {
        replyTarget.value = target
        actionTarget.value = null
      },
    ) { Text("Responder") }
    // Trim and compress need an own, settled video with a mediaUrl; that null check is what keeps
    // the !! below from throwing.
    if (
      target.kind == "video" &&
      target.mine &&
      !target.pending &&
      !target.failed &&
      target.mediaUrl != null
    ) {
      TextButton(
        onClick = {
          trimTarget.value = target
          actionTarget.value = null
        },
      ) { Text("Recortar") }
      // The notice is shown before the coroutine starts, so the user gets feedback right away.
      TextButton(
        onClick = {
          actionTarget.value = null
          onNotice(context.getString(pe.midanex.app.R.string.chat_video_compress_body))
          scope.launch {
            compressAndSend(context, target.mediaUrl!!, onNotice, videoBusy, videoProgress, scope, repository,
              conversation, videoSendError, pendingUpload, messages)
          }
        },
      ) { Text("Comprimir") }
    }
    if (target.kind == "text") {
      TextButton(
        onClick = {
          forwardTarget.value = target
          actionTarget.value = null
        },
      ) { Text("Reenviar") }
    }
    // Deletion is hidden while a message is pending or failed.
    if (!target.pending && !target.failed) {
      TextButton(
        onClick = {
          deleteTarget.value = target
          actionTarget.value = null
        },
      ) { Text("Eliminar para mí") }
    }
    // Report, like Reply, has no condition and appears for every message.
    TextButton(
      onClick = {
        reportTarget.value = target
        actionTarget.value = null
      },
    ) { Text("Reportar") }
  }
}
