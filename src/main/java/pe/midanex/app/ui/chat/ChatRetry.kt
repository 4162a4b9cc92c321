package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache

// Vuelve a intentar mandar un mensaje fallido reusando su clientMsgId
// original (no crea un bubble nuevo).
//
// Estrategia:
//   1. POST. Si OK → se reemplaza el bubble por el Dto del server y se
//      sincroniza la caché (y se saca de la cola).
//   2. POST falla → vuelve a marcarlo como failed (mismo bubble, sigue
//      con el botón Reenviar) y lo deja en la cola.
internal suspend fun retryMessage(
    repository: AuthRepository,
    conversation: ChatConversationDto,
    clientId: String,
    message: ChatMessageDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    messages: MutableState<List<ChatMessageDto>>,
    sending: MutableState<Boolean>,
) {
    // sending is reset in finally, after both success and failure.
    try {
        val sent = repository.chatSendMessage(
            conversation.id,
            clientId,
            message.body,
            message.replyToId,
        )
        // Quitar el bubble con el MISMO clientMsgId y meter el del server.
        messages.value = mergeMessages(
            messages.value.filter { it.clientMsgId != clientId },
            listOf(sent),
        )
        // Sync local: borra el placeholder, persiste el row real y lo saca del queue.
        cache.removeMessageByClientId(clientId)
        cache.saveMessage(sent)
        cache.dequeue(clientId)
    } catch (e: Exception) {
        // Re-marcar como failed para que el user pueda reintentar otra vez.
        messages.value = messages.value.map {
            // pending is cleared so the bubble shows as failed, not as still sending.
            if (it.clientMsgId == clientId) it.copy(pending = false, failed = true) else it
        }
        // Persiste la versión "failed"
        messages.value.find { it.clientMsgId == clientId }?.let { bubble ->
            cache.saveMessage(bubble)
            cache.enqueue(bubble)
        }
        onNotice(e.message ?: "No se pudo reenviar")
    } finally {
        sending.value = false
    }
}
