/*
 * Renders the confirm button for a message edit: a click sets editTarget to null, then starts
 * editMessage in the given coroutine scope with the message, the edit text, the cache, the notice
 * callback and the message list.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

internal class EditSendButtonContent(
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val dto: ChatMessageDto,
    private val cache: ChatCache,
    private val onNotice: (String) -> Unit,
    private val editBody: MutableState<String>,
    private val editTarget: MutableState<ChatMessageDto?>,
    private val messages: MutableState<List<ChatMessageDto>>
) {
    @Composable
    operator fun invoke() {
        // Cached per scope, repository, dto, cache and onNotice; the state holders are not keys
        // because they are passed as holders, so new contents need no new lambda.
        val onClick: () -> Unit = remember(scope, repository, dto, cache, onNotice) {
            {
                editTarget.value = null
                scope.launch {
                    editMessage(
                        repository = repository,
                        target = dto,
                        editBody = editBody,
                        cache = cache,
                        onNotice = onNotice,
                        messages = messages
                    )
                }
            }
        }
        // The button is enabled only when the text has a non-blank character: "  " trims to empty
        // and disables it, " a" does not.
        TextButton(
            onClick = onClick,
            enabled = editBody.value.trim().isNotEmpty(),
            content = ChatTabSingletons.editSaveLabel
        )
    }
}
