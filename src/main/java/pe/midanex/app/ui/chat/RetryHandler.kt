/*
 * Wraps conversationScreenRetry as a message callback. The scope, state, repository, conversation,
 * cache and notice sink are fixed when the object is built, and each invoke passes them along with
 * the tapped message.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

internal class RetryHandler(
  private val scope: CoroutineScope,
  private val sending: MutableState<Boolean>,
  private val messages: MutableState<List<ChatMessageDto>>,
  private val repository: AuthRepository,
  private val conversation: ChatConversationDto,
  private val cache: ChatCache,
  private val onNotice: (String) -> Unit,
) : (ChatMessageDto) -> Unit {
  /**
   * The message goes last, and every other argument comes from the constructor unchanged.
   */
  override fun invoke(message: ChatMessageDto) =
    conversationScreenRetry(
      scope, sending, messages, repository, conversation, cache, onNotice, message
    )
}
