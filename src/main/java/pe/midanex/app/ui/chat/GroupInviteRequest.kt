/*
 * Suspend request that creates an invite for the group while the busy flag is held. It stores the
 * result in the invite state, then shows either a success notice or the error's message.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.GroupInviteDto

private class GroupInviteRequest(
    private val repository: AuthRepository,
    private val detail: ChatConversationDto,
    private val onNotice: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val invite: MutableState<GroupInviteDto?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        setBusy(busy, true)
        try {
            setInvite(invite, repository.chatCreateGroupInvite(detail.id))
            onNotice("Invitación creada")
        } catch (e: Exception) {
            onNotice(e.message ?: "No se pudo crear la invitación")
        } finally {
            // Clearing the flag in finally makes it drop after both success and failure.
            setBusy(busy, false)
        }
    }
}
