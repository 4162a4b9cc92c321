/*
 * Forwards a message to a conversation through the repository by their ids, then reports success
 * or failure via the notice callback.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

internal suspend fun forwardMessage(
    repository: AuthRepository,
    source: ChatMessageDto,
    target: ChatConversationDto,
    onNotice: (String) -> Unit,
    forwardedLabel: String,
    forwardErrorLabel: String
) {
    try {
        repository.chatForwardMessage(source.id, target.id)
        onNotice(forwardedLabel)
    } catch (e: Exception) {
        // The exception's own text is preferred; forwardErrorLabel is used only when it is null.
        onNotice(e.message ?: forwardErrorLabel)
    }
}
