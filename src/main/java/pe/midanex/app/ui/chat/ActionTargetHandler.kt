/*
 * Stores the chosen message in shared Compose state, so anything reading actionTarget recomposes
 * with it.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatMessageDto

internal class ActionTargetHandler(
  private val actionTarget: MutableState<ChatMessageDto?>,
) : (ChatMessageDto) -> Unit {
  override fun invoke(message: ChatMessageDto) {
    actionTarget.value = message
  }
}
