/*
 * Builds the click handler that flips a group member between admin and member. Invoking it hands
 * groupInfoDialogPerform the coroutine scope, the busy flag, both callbacks, the selection and
 * add-dialog state, a suspend block that calls chatSetGroupRole, and the notice text to show on
 * success.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatGroupMemberDto

internal class ChangeRoleAction(
    private val repository: AuthRepository,
    private val detail: ChatConversationDto,
    private val member: ChatGroupMemberDto,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onUpdated: (ChatConversationDto) -> Unit,
    private val onNotice: (String) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val addOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        groupInfoDialogPerform(
            scope = scope,
            busy = busy,
            onUpdated = onUpdated,
            onNotice = onNotice,
            selected = selected,
            addOpen = addOpen,
            block = { changeRoleRequest(repository, detail, member) },
            success = "Rol actualizado",
        )
    }
}

// An admin goes back to member; anyone else becomes admin.
private suspend fun changeRoleRequest(
    repository: AuthRepository,
    detail: ChatConversationDto,
    member: ChatGroupMemberDto,
): ChatConversationDto =
    repository.chatSetGroupRole(detail.id, member.id, if (member.role == "admin") "member" else "admin")
