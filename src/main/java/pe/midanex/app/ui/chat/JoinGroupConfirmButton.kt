/*
 * Renders the join-group dialog's Entrar button. Clicking it launches a coroutine on the given
 * scope that sends the trimmed code to repository.chatJoinGroup. If the reply contains a group,
 * that group becomes the selected conversation and refreshLists reloads the shared list and status
 * states. A reply without a group only posts a pending-approval notice. The joining flag is set
 * before the launch and cleared in finally, so this button and the cancel button stay disabled
 * while the request runs.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.StatusFeedDto

// Botón que confirma la unión a un grupo con el código escrito.
internal class JoinGroupConfirmButton(
    private val scope: CoroutineScope,
    private val repository: pe.midanex.app.data.AuthRepository,
    private val cache: pe.midanex.app.data.local.ChatCache,
    private val joinCode: MutableState<String>,
    private val joining: MutableState<Boolean>,
    private val showJoinGroup: MutableState<Boolean>,
    private val selected: MutableState<ChatConversationDto?>,
    private val notice: MutableState<String?>,
    private val archivedMode: MutableState<Boolean>,
    private val archivedConversations: MutableState<List<ChatConversationDto>>,
    private val conversations: MutableState<List<ChatConversationDto>>,
    private val contacts: MutableState<List<ChatContactDto>>,
    private val requests: MutableState<ChatRequestsDto>,
    private val requestCount: MutableIntState,
    private val statusFeed: MutableState<StatusFeedDto?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Solo se habilita con un código de al menos 8 caracteres y sin una unión en curso.
        val enabled = joinCode.value.trim().length >= 8 && !joining.value
        // The lambda is keyed on scope, repository and cache. It reads joinCode when the click
        // happens, so the remembered lambda still sends the latest typed text.
        val onClick: () -> Unit = remember(scope, repository, cache) {
            {
                // Set before launching, so the button turns disabled on the next recomposition
                // while the request is pending.
                joining.value = true
                scope.launch {
                    try {
                        val dto = repository.chatJoinGroup(joinCode.value.trim())
                        // The dialog closes on any successful reply, whether the user joined
                        // directly or only asked for access.
                        showJoinGroup.value = false
                        if (dto.group != null) {
                            selected.value = dto.group
                            notice.value = "Entraste al grupo"
                            refreshLists(
                                scope,
                                repository,
                                cache,
                                archivedMode,
                                archivedConversations,
                                conversations,
                                contacts,
                                requests,
                                requestCount,
                                statusFeed,
                                notice,
                                error,
                                loading
                            )
                        } else {
                            notice.value = "Solicitud enviada; espera aprobación"
                        }
                    } catch (exc: Exception) {
                        // On failure the dialog stays open and shows the exception's message, or a
                        // fixed text when the message is null.
                        notice.value = exc.message ?: "No se pudo entrar al grupo"
                    } finally {
                        joining.value = false
                    }
                }
                Unit
            }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text("Entrar")
        }
    }
}
