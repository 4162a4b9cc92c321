/*
 * Draws a text button that closes the confirm dialog, then starts a coroutine that asks the
 * repository to clear this conversation's history. On success it empties the shown message list,
 * clears the local cache and posts a notice. On any failure it posts the exception message, or a
 * fallback if that is null.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

// Confirm button of the "clear history" dialog; content is the button label.
@Composable
internal fun ClearHistoryButton(
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    confirmClear: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageDto>>,
    content: @Composable RowScope.() -> Unit,
) {
    // The lambda is remembered under these keys so recomposition reuses it, while the two state
    // holders are captured rather than keyed.
    val onClick = remember<() -> Unit>(scope, repository, conversation, cache, onNotice) {
        {
            confirmClear.value = false
            scope.launch {
                val result = runCatching {
                    repository.chatClearHistory(conversation.id)
                }
                // Local state changes only after the server call succeeds, so a failure leaves
                // both the shown messages and the cache as they were.
                if (result.isSuccess) {
                    messages.value = emptyList()
                    cache.clearMessages(conversation.id)
                    onNotice("Historial borrado")
                }
                result.exceptionOrNull()?.let {
                    onNotice(it.message ?: "No se pudo borrar el historial")
                }
            }
        }
    }
    TextButton(onClick = onClick, content = content)
}
