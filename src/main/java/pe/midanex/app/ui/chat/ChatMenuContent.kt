/*
 * Builds the items of a chat's overflow dropdown menu, with a first block that depends on whether
 * the conversation kind is "group". Every item first closes the menu by setting menuOpen to false,
 * then does one of three things: it calls a caller callback, launches a repository call in the
 * given coroutine scope, or sets one of the caller-owned MutableState flags. The caller holds
 * those same state objects and reads them to decide which dialog or sheet to show.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

/**
 * Contenido del menú ⋮:
 * grupo → Información + Salir; 1-a-1 → Bloquear + historial de llamadas.
 * Ambos: Borrar mensajes, Vaciar chat, Eliminar conversación,
 * compartir ubicación, contacto, reportar el último.
 *
 * - `kind == "group"` (bifurcación del primer bloque).
 * - `confirmDelete` / `confirmClear` / `showLocation` / `showContactPicker`
 *   / `reportTarget`: estado local que decide qué hoja/diálogo abrir.
 */
@Composable
internal fun ColumnScope.ChatMenuContent(
    conversation: ChatConversationDto,
    onGroupInfo: (ChatConversationDto) -> Unit,
    scope: CoroutineScope,
    repository: AuthRepository,
    onBack: () -> Unit,
    onNotice: (String) -> Unit,
    onBlock: () -> Unit,
    callUi: CallUiOptions,
    emptyConversationText: String,
    menuOpen: MutableState<Boolean>,
    confirmClear: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    showLocation: MutableState<Boolean>,
    showContactPicker: MutableState<Boolean>,
    messages: MutableState<List<ChatMessageDto>>,
    reportTarget: MutableState<ChatMessageDto?>,
) {
    if (conversation.kind == "group") {
        DropdownMenuItem(
            text = { Text("Información del grupo") },
            onClick = {
                menuOpen.value = false
                onGroupInfo(conversation)
            },
        )
        DropdownMenuItem(
            text = { Text("Salir del grupo") },
            onClick = {
                menuOpen.value = false
                scope.launch {
                    // onBack runs only after the leave call returns without throwing; on failure
                    // the exception message goes to onNotice, or an empty string if it has none.
                    try {
                        repository.chatLeaveGroup(conversation.id)
                        onBack()
                    } catch (e: Exception) {
                        onNotice(e.message ?: "")
                    }
                }
            },
        )
    } else {
        // This branch covers every kind other than "group", not only one-to-one chats.
        DropdownMenuItem(
            text = { Text("Bloquear") },
            onClick = {
                menuOpen.value = false
                onBlock()
            },
        )
        DropdownMenuItem(
            text = { Text("Historial de llamadas") },
            onClick = {
                menuOpen.value = false
                callUi.onHistory()
            },
        )
    }
    // This item calls chatClearHistory directly, with no confirmation flag set, and then navigates
    // back. The label only changes wording for groups; the action is the same for both kinds.
    DropdownMenuItem(
        text = { Text(if (conversation.kind == "group") "Borrar mensajes del grupo" else "Borrar mensajes") },
        onClick = {
            menuOpen.value = false
            scope.launch {
                try {
                    // The error handling matches the leave-group item: onBack runs only on
                    // success, and failures surface through onNotice.
                    repository.chatClearHistory(conversation.id)
                    onBack()
                } catch (e: Exception) {
                    onNotice(e.message ?: "")
                }
            }
        },
    )
    // This item only raises confirmClear. Nothing is cleared here; the caller observing the flag
    // decides what happens next.
    DropdownMenuItem(
        text = { Text("Vaciar chat") },
        onClick = {
            menuOpen.value = false
            confirmClear.value = true
        },
    )
    // Like the item above, this only sets a flag, in this case confirmDelete, which the caller
    // observes.
    DropdownMenuItem(
        text = { Text("Eliminar conversación") },
        onClick = {
            menuOpen.value = false
            confirmDelete.value = true
        },
    )
    // This sets a shared flag for the caller to react to.
    DropdownMenuItem(
        text = { Text("Compartir ubicación") },
        onClick = {
            menuOpen.value = false
            showLocation.value = true
        },
    )
    DropdownMenuItem(
        text = { Text("Compartir contacto") },
        onClick = {
            menuOpen.value = false
            showContactPicker.value = true
        },
    )
    // The report target is the last element of the shared messages list, so which message gets
    // reported depends on the order in which the caller keeps that list.
    DropdownMenuItem(
        text = { Text("Reportar último mensaje") },
        onClick = {
            menuOpen.value = false
            // Sin mensajes no hay nada que reportar: se avisa en su lugar.
            val last = messages.value.lastOrNull()
            if (last == null) {
                onNotice(emptyConversationText)
            } else {
                reportTarget.value = last
            }
        },
    )
}
