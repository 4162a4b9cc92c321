/*
 * Renders one conversation row in a lazy list: it looks up the item at index, binds each callback
 * to that item so the row gets argument-free actions, and passes archived through.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import pe.midanex.app.data.ChatConversationDto

@Composable
internal fun LazyItemScope.ChatsItemContent(
    items: List<ChatConversationDto>,
    index: Int,
    onOpen: (ChatConversationDto) -> Unit,
    onTogglePin: (ChatConversationDto) -> Unit,
    onToggleMute: (ChatConversationDto) -> Unit,
    onToggleArchive: (ChatConversationDto) -> Unit,
    archived: Boolean = false,
) {
    // index must lie within items, or this lookup throws.
    val item = items[index]
    ConversationRow(
        conversation = item,
        onOpen = { onOpen(item) },
        onTogglePin = { onTogglePin(item) },
        onToggleMute = { onToggleMute(item) },
        onToggleArchive = { onToggleArchive(item) },
        archived = archived,
    )
    // Drawn after every row, including the last.
    HorizontalDivider()
}
