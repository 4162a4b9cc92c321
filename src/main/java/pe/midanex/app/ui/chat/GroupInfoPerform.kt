/*
 * Runs one group-changing request with the shared busy flag raised for its whole duration.
 * performGroupUpdate awaits block and passes the returned conversation to onUpdated. It then posts
 * the success notice and clears the selection and the add panel. On any Exception it posts the
 * error message instead and keeps the selection. groupInfoDialogPerform only launches that call in
 * the given scope.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pe.midanex.app.data.ChatConversationDto

internal suspend fun performGroupUpdate(
    busy: MutableState<Boolean>,
    onUpdated: (ChatConversationDto) -> Unit,
    onNotice: (String) -> Unit,
    selected: MutableState<Set<String>>,
    addOpen: MutableState<Boolean>,
    block: suspend () -> ChatConversationDto,
    noticeOnSuccess: String,
) {
    busy.value = true
    try {
        onUpdated(block())
        onNotice(noticeOnSuccess)
        selected.value = emptySet()
        addOpen.value = false
    } catch (e: Exception) {
        onNotice(e.message ?: "No se pudo actualizar el grupo")
    } finally {
        // busy is reset whether the block succeeds or throws.
        busy.value = false
    }
}

/** The group info dialog's actions: performGroupUpdate launched in the dialog's scope. */
internal fun groupInfoDialogPerform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onUpdated: (ChatConversationDto) -> Unit,
    onNotice: (String) -> Unit,
    selected: MutableState<Set<String>>,
    addOpen: MutableState<Boolean>,
    block: suspend () -> ChatConversationDto,
    success: String,
) {
    scope.launch { performGroupUpdate(busy, onUpdated, onNotice, selected, addOpen, block, success) }
}
