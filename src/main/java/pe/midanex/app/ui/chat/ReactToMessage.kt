/*
 * Posts an emoji reaction for a message and, on success, replaces only that message's reactions in
 * the shared list with the repository's result.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatMessageDto

internal suspend fun reactToMessage(
    repository: AuthRepository,
    target: ChatMessageDto,
    emoji: String,
    messages: MutableState<List<ChatMessageDto>>,
    onNotice: (String) -> Unit
) {
    // On failure the list is left unchanged, and the error text or a fixed fallback goes to
    // onNotice.
    runCatching { repository.chatReact(target.id, emoji) }
        .onSuccess { reactions ->
            messages.value = messages.value.map { message -> if (message.id == target.id) message.copy(reactions = reactions) else message }
        }
        .onFailure { onNotice(it.message ?: "No se pudo reaccionar") }
}
