/*
 * Deletes a group conversation through the repository, holding a shared busy flag up for the whole
 * call.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto

internal suspend fun deleteGroup(
    repository: AuthRepository,
    detail: ChatConversationDto,
    busy: MutableState<Boolean>,
    onNotice: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    busy.value = true
    try {
        repository.chatDeleteGroup(detail.id)
        onDeleted()
    } catch (exception: Exception) {
        // Falls back to a fixed Spanish message when the exception carries none.
        onNotice(exception.message ?: "No se pudo eliminar el grupo")
    } finally {
        busy.value = false
    }
}
