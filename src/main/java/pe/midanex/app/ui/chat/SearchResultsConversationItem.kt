/*
 * Renders one conversation from a search result list as an openable row followed by a divider,
 * looking the conversation up by index.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import pe.midanex.app.data.ChatConversationDto

internal class SearchResultsConversationItem(
    private val items: List<ChatConversationDto>,
    private val onOpenConversation: (ChatConversationDto) -> Unit
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Remembered per handler and conversation, so recomposition reuses the same callback
        // instance.
        val open = remember(onOpenConversation, dto) {
            OpenConversationAction(onOpenConversation, dto)
        }

        // Rows here only open the chat: they have no pin, mute or archive menu.
        ConversationRow(conversation = dto, onOpen = open)
        // Drawn after every row, including the last one.
        HorizontalDivider()

    }
}
