/*
 * Renders the save action of the group edit dialog. It is enabled only when the trimmed title is
 * non-empty and no update is running. A click closes the edit dialog at once and launches
 * performGroupUpdate in scope. That call's block runs chatUpdateGroup on detail.id with the
 * trimmed title and description. performGroupUpdate drives the shared busy, selected and addOpen
 * states and passes the result to onUpdated.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto

/**
 * Confirm button of the group edit dialog.
 */
internal class GroupInfoSaveButton(
    private val scope: CoroutineScope,
    private val onUpdated: (ChatConversationDto) -> Unit,
    private val onNotice: (String) -> Unit,
    private val repository: AuthRepository,
    private val detail: ChatConversationDto,
    private val editTitle: MutableState<String>,
    private val editDescription: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val addOpen: MutableState<Boolean>,
    private val editOpen: MutableState<Boolean>,
) {

    @Composable
    internal fun Content() {
        TextButton(
            onClick = onClick(),
            enabled = titleNotBlank(),
        ) { Text("Guardar") }
    }

    private fun onClick(): () -> Unit =
        {
            val conversationId = detail.id
            val block = block(conversationId)
            scope.launch {
                performGroupUpdate(
                    busy = busy,
                    onUpdated = onUpdated,
                    onNotice = onNotice,
                    selected = selected,
                    addOpen = addOpen,
                    block = block,
                    noticeOnSuccess = "Grupo actualizado",
                )
            }
            editOpen.value = false
        }

    /**
     * For a title of "  ", trim gives "", so the button stays disabled.
     */
    private fun titleNotBlank(): Boolean = editTitle.value.trim().isNotEmpty() && !busy.value

    /**
     * The block reads editTitle and editDescription when it runs, not when it is built. A
     * description of only spaces, such as "  ", trims to "" and is sent as null.
     */
    private fun block(conversationId: String): suspend () -> ChatConversationDto =
        {
            repository.chatUpdateGroup(
                conversationId,
                editTitle.value.trim(),
                editDescription.value.trim().ifEmpty { null },
            )
        }
}
