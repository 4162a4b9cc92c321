/*
 * Fetches a conversation's group details by its id and publishes them in groupInfoTarget. If the
 * request fails, it writes the error message to the notice state instead.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto

/**
 * When the request throws, groupInfoTarget keeps its previous value, so an already shown group
 * stays in place.
 */
internal suspend fun loadGroup(repository: AuthRepository, conversation: ChatConversationDto, groupInfoTarget: MutableState<ChatConversationDto?>, notice: MutableState<String?>,) { runCatching { repository.chatGroup(conversation.id) }.onSuccess { groupInfoTarget.value = it }.onFailure { error -> notice.value = error.message ?: "No se pudo cargar el grupo" } }
