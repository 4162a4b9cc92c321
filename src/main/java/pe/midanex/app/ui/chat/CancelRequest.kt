/*
 * Cancels a chat request by id through the repository, then reports success text, or the exception
 * message (else "chat"), to onChanged.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatRequestDto

internal suspend fun cancelRequest(repository: AuthRepository, request: ChatRequestDto, onChanged: (String) -> Unit) {
  try {
    repository.chatCancelRequest(request.id)
    onChanged("Solicitud cancelada")
  } catch (e: Exception) {
    onChanged(e.message ?: "chat")
  }
}
