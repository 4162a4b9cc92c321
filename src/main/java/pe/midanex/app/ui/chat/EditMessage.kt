/*
 * Submits the trimmed edit text for the target message. On success it swaps the updated message
 * into the shared list by id, caches it and posts a notice.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

/**
 * Suspends, so it must run in a coroutine; failures go to onNotice instead of being thrown.
 */
internal suspend fun editMessage(
    repository: AuthRepository,
    target: ChatMessageDto,
    editBody: MutableState<String>,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    messages: MutableState<List<ChatMessageDto>>,
) {
    runCatching { repository.chatEditMessage(target.id, editBody.value.trim()) }
                                        .onSuccess { updated ->
                                            messages.value = messages.value.map { if (it.id == updated.id) updated else it }
                                            // The swap by id keeps list order; if no entry
                                            // matches, the list is unchanged but the message is
                                            // still cached.
                                            cache.saveMessage(updated)
                                            onNotice("Mensaje editado")
                                        }.onFailure { onNotice(it.message ?: "No se pudo editar") }
}
