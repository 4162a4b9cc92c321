/*
 * Shows chat peers as buttons. Tapping a peer closes the picker and, in a coroutine, sends that
 * peer to the conversation as a structured "contact" message through the repository. A successful
 * send is merged into the shared message list state and then saved to the cache. A failure passes
 * its error text, or a fallback, to onNotice.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.ChatPeerDto
import pe.midanex.app.data.local.ChatCache

internal class ContactPickerContent(
    private val people: List<ChatPeerDto>,
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val conversation: ChatConversationDto,
    private val cache: ChatCache,
    private val onNotice: (String) -> Unit,
    private val showContactPicker: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessageDto>>,
) {
/**
 * The picker is hidden before the send is launched, so it closes right away whatever the request's
 * outcome; each button is labelled with the peer's alias when present, else the display name.
 */
@Composable
operator fun invoke() {
                                // With no people only a placeholder text is shown, so no send can
                                // start.
                                if (people.isEmpty()) Text("No hay contactos disponibles") else Column {
                                    people.forEach { person ->
                                        TextButton(
                                            onClick = {
                                                showContactPicker.value = false
                                                scope.launch {
                                                    // runCatching routes any exception from the send to
                                                    // onFailure. On success, distinctBy keeps the first
                                                    // entry per id, so a message with the same id
                                                    // already in the list is kept over the new one;
                                                    // sortedBy createdAt then puts the list in time
                                                    // order.
                                                    runCatching {
                                                        // Contact payload: contact:<id>:<display name>
                                                        repository.chatSendStructured(
                                                            conversation.id,
                                                            "contact:${person.id}:${person.displayName}",
                                                            "contact",
                                                        )
                                                    }.onSuccess { sent ->
                                                        messages.value = (messages.value + sent).distinctBy { it.id }
                                                            .sortedBy { it.createdAt }
                                                        // The cache is written only for a successful send,
                                                        // after the in-memory list is updated.
                                                        cache.saveMessage(sent)
                                                    }.onFailure { onNotice(it.message ?: "No se pudo compartir el contacto") }
                                                }
                                            },
                                        ) { Text(person.alias ?: person.displayName) }
                                    }
                                }
}
}
