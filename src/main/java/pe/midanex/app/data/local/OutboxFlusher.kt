package pe.midanex.app.data.local

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatMessageDto

/**
 * Flush cooperativo de la cola de mensajes offline.
 *
 * Envía en el orden de la cola. Si un envío falla se detiene y devuelve lo
 * conseguido: el resto queda en la cola para el siguiente intento. Un
 * mensaje aceptado sale de la cola y su fila optimista se reemplaza por la
 * del servidor (matching por client_msg_id).
 *
 * Devuelve la lista de mensajes que se confirmaron.
 */
object OutboxFlusher {
    suspend fun flush(cache: ChatCache, repository: AuthRepository): List<ChatMessageDto> {
        val confirmed = mutableListOf<ChatMessageDto>()
        for (item in cache.outbox()) {
            try {
                val sent = repository.chatSendMessage(
                    item.conversationId,
                    item.clientMsgId,
                    item.body,
                    item.replyToId,
                )
                // Removing the optimistic row first keeps it and the server copy from coexisting.
                cache.removeMessageByClientId(item.clientMsgId)
                cache.saveMessage(sent)
                // Dequeue last: any failure before this leaves the item queued for the next flush.
                cache.dequeue(item.clientMsgId)
                confirmed += sent
            } catch (e: Exception) {
                // Ante el primer fallo: marca el error, corta y deja el
                // resto para el próximo intento.
                cache.markOutboxError(item.clientMsgId, e.message ?: e.toString())
                // Stopping keeps later messages from being sent ahead of the failed one.
                break
            }
        }
        return confirmed
    }
}
