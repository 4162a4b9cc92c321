/*
 * Animates the chat list to the last message, passing hasMore and messages along with the last
 * message index to get the item index to scroll to.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.ChatMessageDto

internal class ScrollToLastAction(
  private val listState: LazyListState,
  private val messages: MutableState<List<ChatMessageDto>>,
  private val hasMore: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // With an empty message list, lastIndex is -1, and that is the index passed on.
    listState.animateScrollToItem(
      conversationScreenMessageIndexInList(
        hasMore,
        messages,
        messages.value.lastIndex,
      )
    )
  }
}
