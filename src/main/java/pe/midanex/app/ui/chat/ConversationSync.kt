package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache
import pe.midanex.app.data.local.OutboxFlusher

/**
 * Sincroniza una conversación concreta en un bucle: en la primera vuelta
 * reconstruye la lista desde el servidor; luego sondea cada 2s y funde
 * respetando los transitorios que siguen en vuelo. En cada vuelta marca como
 * leído, intenta volcar la outbox y cachea lo efectivamente presentado.
 * Un fallo no detiene el bucle: el siguiente ciclo reintenta.
 */
internal suspend fun CoroutineScope.syncConversation(
    repository: AuthRepository,
    dto: ChatConversationDto,
    cache: ChatCache,
    messages: MutableState<List<ChatMessageDto>>,
    hasMore: MutableState<Boolean>,
    firstUnreadId: MutableState<String?>,
    initialSynced: MutableState<Boolean>,
) {
    var firstLoad = true
    while (isActive) {
        try {
            val remote = repository.chatMessages(dto.id)
            val localNonSynced = messages.value.filter { it.pending || it.failed }
            if (firstLoad) {
                // Arranque: reconstrucción completa desde la ventana reciente
                // del servidor, más los transitorios locales.
                messages.value = mergeMessages(remote, localNonSynced)
                // A full page of 30 implies older history may exist.
                hasMore.value = remote.size >= 30
                firstUnreadId.value =
                    if (dto.unread > 0) {
                        // With 30 remote and 5 unread, index 25 is the first unread. If unread
                        // exceeds the list size, it clamps to 0.
                        remote.getOrNull((remote.size - dto.unread).coerceAtLeast(0))?.id
                    } else {
                        null
                    }
                // This is only reached on success, so a failed first pass repeats the full
                // rebuild.
                firstLoad = false
            } else {
                // Merge incremental acotado al lapso devuelto: conserva lo
                // más viejo y purga ids borrados en la ventana; los
                // transitorios en vuelo sobreviven.
                val snapshot = messages.value
                val remoteIds = remote.mapTo(mutableSetOf()) { it.id }
                // The first remote message's createdAt marks where the returned window starts.
                // Older local messages are kept because the server did not send them. Inside the
                // window, only ids the server returned survive, so deleted ones drop out. An empty
                // response gives null and keeps everything.
                val window = remote.firstOrNull()?.createdAt
                val kept =
                    snapshot.filter { m ->
                        m.pending ||
                            m.failed ||
                            window == null ||
                            m.createdAt < window ||
                            m.id in remoteIds
                    }
                messages.value = mergeMessages(kept, remote)
            }
            // Estar viendo el chat cuenta como leído.
            repository.chatMarkRead(dto.id)
            // Volcar pendientes de envío offline y promoverlos a la lista.
            val flushed = OutboxFlusher.flush(cache, repository)
            if (flushed.isNotEmpty()) {
                val sentIds = flushed.map { it.clientMsgId }.toSet()
                // Local copies of flushed messages are dropped by clientMsgId so the sent versions
                // replace them without duplicates.
                val stillOutbox = messages.value.filterNot { it.clientMsgId in sentIds }
                messages.value = mergeMessages(stillOutbox, flushed)
            }
            // Persistir lo efectivamente presentado.
            cache.saveMessages(dto.id, messages.value)
        } catch (e: Throwable) {
            // Un fallo no detiene el bucle: el siguiente ciclo reintenta.
        }
        // This is set even when the pass failed, so the UI stops waiting after the first attempt.
        initialSynced.value = true
        delay(2000)
    }
}
