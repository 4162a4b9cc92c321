/*
 * Scrolls the chat list to the message a reply points to, looking it up by id in messages.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.ChatMessageDto

internal class ReplyScrollHandler(
  private val scope: CoroutineScope,
  private val messages: MutableState<List<ChatMessageDto>>,
  private val listState: LazyListState,
  private val hasMore: MutableState<Boolean>,
) : (String) -> Unit {
  override fun invoke(replyId: String) {
    // indexOfFirst takes the first message with this id, or returns -1 when none matches, and then
    // nothing scrolls.
    val target = messages.value.indexOfFirst { it.id == replyId }
    if (target >= 0) {
      // animateScrollToItem suspends, so it runs in a coroutine launched on the given scope.
      scope.launch {
        listState.animateScrollToItem(conversationScreenMessageIndexInList(hasMore, messages, target))
      }
    }
  }
}
