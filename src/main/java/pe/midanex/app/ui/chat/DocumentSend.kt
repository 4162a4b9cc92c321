/*
 * Sends a picked document to a conversation: reads its display name and bytes from the content
 * resolver, uploads them through the repository, merges the returned message into the shown list
 * and caches it. documentBusy is held true for the whole call, and any failure becomes a notice
 * instead of escaping.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.local.ChatCache
import pe.midanex.app.util.readAtMost

internal suspend fun sendDocument(
    context: Context,
    uri: Uri,
    repository: AuthRepository,
    conversation: ChatConversationDto,
    cache: ChatCache,
    onNotice: (String) -> Unit,
    documentBusy: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageDto>>,
) {
    documentBusy.value = true
    try {
        val resolver = context.contentResolver
        var name = "Documento"
        // If the query returns no cursor, no row, or no display-name column, the default name
        // stays.
        resolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (i >= 0) name = c.getString(i) ?: name
            }
        }
        val bytes = withContext(Dispatchers.IO) {
            resolver.openInputStream(uri)?.use { readAtMost(it, 20L * 1024 * 1024) } ?: ByteArray(0)
        }
        // Anything longer than 20 MiB is rejected here, and the catch below turns the error
        // message into a notice.
        if (bytes.size > 20 * 1024 * 1024) error("El documento supera los 20 MB")
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val msg = repository.chatSendDocument(conversation.id, bytes, mime, name)
        // distinctBy keeps the first entry per id, so an already listed copy wins; sorting by
        // createdAt then restores order.
        messages.value = (messages.value + msg)
            .distinctBy { it.id }
            .sortedBy { it.createdAt }
        cache.saveMessage(msg)
    } catch (e: Exception) {
        onNotice(e.message ?: "No se pudo enviar el documento")
    } finally {
        documentBusy.value = false
    }
}
