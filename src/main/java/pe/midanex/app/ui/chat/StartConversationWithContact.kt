/*
 * Opens a chat with a contact by asking the repository to create the conversation and making the
 * result the selected one.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto

internal suspend fun startConversationWithContact(
    repository: AuthRepository,
    contact: ChatContactDto,
    focusMessageId: MutableState<String?>,
    selected: MutableState<ChatConversationDto?>,
    notice: MutableState<String?>,
) {
    try {
        // Cleared before the network call, so it stays null even if creation fails.
        focusMessageId.value = null
        selected.value = repository.chatCreateConversation(contact.id)
    } catch (e: Exception) {
        // Selection is left unchanged when creation fails.
        notice.value = e.message ?: "chat"
    }
}
