/*
 * Stores the tapped message's id in viewerImageId, shared state whose readers recompose when it
 * changes.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatMessageDto

internal class ViewerImageHandler(
  private val viewerImageId: MutableState<String?>,
) : (ChatMessageDto) -> Unit {
  override fun invoke(message: ChatMessageDto) {
    viewerImageId.value = message.id
  }
}
