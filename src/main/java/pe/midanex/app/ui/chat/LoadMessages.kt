/*
 * Copies the cached messages for one conversation into the shared message state.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

internal class LoadMessages(
    private val cache: ChatCache,
    private val conversation: ChatConversationDto,
    private val messages: MutableState<List<ChatMessageDto>>
) {
    suspend fun run() {
        // Any failure while reading the cache is swallowed. An empty result leaves the current
        // list unchanged rather than clearing it.
        runCatching {
            cache.messages(conversation.id).takeIf { it.isNotEmpty() }?.let { messages.value = it }
        }
    }
}
