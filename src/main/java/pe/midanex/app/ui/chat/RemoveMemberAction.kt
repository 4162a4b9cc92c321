/*
 * Click handler that removes one member from the group. It hands groupInfoDialogPerform the shared
 * scope, the busy flag, the callbacks, the selection and add-dialog state, a block calling
 * chatRemoveGroupMember, and its success notice.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatGroupMemberDto

internal class RemoveMemberAction(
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
            block = { repository.chatRemoveGroupMember(detail.id, member.id) },
            success = "Miembro removido",
        )
    }
}
