/*
 * Draws a text button that closes the confirm dialog, then starts a coroutine that asks the
 * repository to delete this conversation. On success it drops the conversation's cached messages,
 * posts a notice and calls onBack. On any failure it posts the exception message, or a fallback,
 * and does not call onBack.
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
import pe.midanex.app.data.local.ChatCache

// Confirm button of the "delete chat" dialog; content is the button label.
@Composable
internal fun DeleteChatButton(
    scope: CoroutineScope,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    onBack: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    val onClick = remember<() -> Unit>(scope, repository, conversation, cache, onNotice, onBack) {
        {
            // The dialog closes at once, before the request runs, whatever its outcome.
            confirmDelete.value = false
            scope.launch {
                val result = runCatching {
                    repository.chatDeleteConversation(conversation.id)
                }
                // The cache is cleared and the notice posted before onBack, which runs last, and a
                // failed delete never reaches it.
                if (result.isSuccess) {
                    cache.clearMessages(conversation.id)
                    onNotice("Chat borrado")
                    onBack()
                }
                result.exceptionOrNull()?.let {
                    onNotice(it.message ?: "No se pudo borrar el chat")
                }
            }
        }
    }
    TextButton(onClick = onClick, content = content)
}
