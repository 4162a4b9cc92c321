/*
 * Sends a chat request to a user on a coroutine and reports the outcome as a message string
 * through onChanged.
 */
package pe.midanex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatUserDto

/** Envía una solicitud de chat al usuario y avisa del resultado. */
internal class SendChatRequestAction(
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val user: ChatUserDto,
    private val onChanged: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val r = repository.chatSendRequest(user.id)
                // Only the exact status "accepted" yields the new-contact message; any other
                // status, even an unknown one, reports the request as sent.
                onChanged(
                    if (r.status == "accepted") "${user.displayName} ahora es tu contacto"
                    else "Solicitud enviada",
                )
            } catch (e: Exception) {
                // Failures report the exception message, or "chat" when it is null.
                onChanged(e.message ?: "chat")
            }
        }
    }
}
