/*
 * Shows the delete choices for one chat message as buttons. Each button first sets deleteTarget to
 * null so the chooser closes. It then launches the matching delete function in the caller's
 * coroutine scope, passing it the cache, the shared message list and the notice labels.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

@Composable
internal fun DeleteMessageOptions(
    scope: CoroutineScope,
    repository: AuthRepository,
    target: ChatMessageDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    deletedLabel: String,
    deleteErrorLabel: String,
    deleteTarget: MutableState<ChatMessageDto?>,
    messages: MutableState<List<ChatMessageDto>>
) {
    Column {
        // Delete for me is offered for every message, including pending and failed ones.
        TextButton(
            onClick = {
                deleteTarget.value = null
                scope.launch { deleteMessageForMe(repository, target, cache, onNotice, deletedLabel, deleteErrorLabel, messages) }
            }
        ) { Text("Eliminar para mí") }
        // Only confirmed messages sent by the user can be removed for everyone.
        if (target.mine && !target.pending && !target.failed) {
            // The call is launched in the given scope, not inside composition, so it can suspend.
            TextButton(
                onClick = {
                    deleteTarget.value = null
                    scope.launch { deleteMessageForAll(repository, target, cache, onNotice, deletedLabel, deleteErrorLabel, messages) }
                }
            ) { Text("Eliminar para todos") }
        }
    }
}
