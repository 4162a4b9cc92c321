/*
 * Draws one member row of a group's lazy member list: an avatar, the display name cut to one line,
 * a role label, and then action buttons that depend on the viewer's role. The row reads the member
 * at the given index. Every button is hidden while the shared busy flag is true. Each action
 * object gets the repository, the conversation detail, the member and callbacks, along with the
 * busy, selected and addOpen state holders. The object is remembered, so it persists across
 * recompositions while its keys stay the same.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.R
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatGroupMemberDto
import pe.midanex.app.ui.components.MakiAvatar

internal class GroupInfoMembersItem(
    private val items: List<ChatGroupMemberDto>,
    private val myRole: String?,
    private val scope: CoroutineScope,
    private val onUpdated: (ChatConversationDto) -> Unit,
    private val onNotice: (String) -> Unit,
    private val repository: AuthRepository,
    private val detail: ChatConversationDto,
    private val canManage: Boolean,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val addOpen: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // items.get throws if index is outside the list, so the lazy list must be sized from this
        // same items list.
        val m = items.get(index)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    vertical = 4.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            MakiAvatar(m.avatarUrl, m.displayName, 32.dp)
            Spacer(
                androidx.compose.ui.Modifier
                    .size(8.dp)
            )
            Column(
                Modifier.weight(1F),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    m.displayName,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Only the exact strings "owner" and "admin" get their own labels, and any other
                // value falls back to the member label, so "moderator" shows as a member.
                val roleLabel = when (m.role) {
                    "owner" -> stringResource(R.string.chat_group_owner)
                    "admin" -> stringResource(R.string.chat_group_admin)
                    else -> stringResource(R.string.chat_group_member)
                }
                Text(
                    roleLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Only an owner looking at a non-owner gets the role-change and transfer buttons: an
            // owner viewing an admin sees both, while an admin viewing anyone sees neither.
            if (!busy.value && myRole == "owner" && m.role != "owner") {
                // The member m is one of the remember keys, so a different member landing at this
                // index builds a fresh action. Busy, selected and addOpen are passed in as state
                // holders rather than keys, so changes to their values do not rebuild the action.
                val changeRoleAction = remember(scope, onUpdated, onNotice, repository, detail, m) {
                    ChangeRoleAction(
                        repository,
                        detail,
                        m,
                        scope,
                        busy,
                        onUpdated,
                        onNotice,
                        selected,
                        addOpen
                    )
                }
                // The click lambda calls the remembered object, so the same action instance
                // handles every click for this member.
                TextButton(onClick = { changeRoleAction.invoke() }) {
                    ChangeRoleLabel(m)
                }
                // Uses the same keys as the role-change action, so both are rebuilt together when
                // the member or the callbacks change.
                val transferOwnershipAction = remember(scope, onUpdated, onNotice, repository, detail, m) {
                    TransferOwnershipAction(
                        repository,
                        detail,
                        m,
                        scope,
                        busy,
                        onUpdated,
                        onNotice,
                        selected,
                        addOpen
                    )
                }
                TextButton(onClick = { transferOwnershipAction.invoke() }) {
                    TransferOwnershipLabel()
                }
            }
            // Removal is gated on its own: canManage must be true and the target's role must be
            // exactly "member", so admins and owners never get a remove button here. An owner with
            // canManage who views a member sees all three buttons.
            if (!busy.value && canManage && m.role == "member") {
                val removeMemberAction = remember(scope, onUpdated, onNotice, repository, detail, m) {
                    RemoveMemberAction(
                        repository,
                        detail,
                        m,
                        scope,
                        busy,
                        onUpdated,
                        onNotice,
                        selected,
                        addOpen
                    )
                }
                TextButton(onClick = { removeMemberAction.invoke() }) {
                    RemoveMemberLabel()
                }
            }
        }
    }
}
