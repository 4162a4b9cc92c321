/*
 * Accepts a received chat request on a coroutine and reports the outcome as a message string
 * through onChanged.
 */
package pe.midanex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatRequestDto

/** Acepta la solicitud de chat recibida y avisa del resultado. */
internal class AcceptChatRequestAction(
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val request: ChatRequestDto,
    private val onChanged: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // onChanged gets the contact message only if chatAcceptRequest returns without
                // throwing; otherwise it gets the exception's message, or "chat" when that is
                // null.
                repository.chatAcceptRequest(request.id)
                onChanged("${request.user.displayName} ahora es tu contacto")
            } catch (e: Exception) {
                onChanged(e.message ?: "chat")
            }
        }
    }
}
