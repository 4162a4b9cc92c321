/*
 * Composable text labels for the actions on a member row, drawn in the labelSmall style from
 * string resources. They are RowScope extensions, so they can only be placed inside a Row.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R
import pe.midanex.app.data.ChatGroupMemberDto

@Composable
internal fun RowScope.ChangeRoleLabel(member: ChatGroupMemberDto) {
    // Shows the opposite of the current role, matching ChangeRoleAction's flip: an "admin" row
    // offers make-member, and any other role offers make-admin.
    Text(
        if (member.role == "admin") stringResource(R.string.chat_group_make_member)
        else stringResource(R.string.chat_group_make_admin),
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
internal fun RowScope.TransferOwnershipLabel() {
    // The owner's second action on a member row hands the group over to that member.
    Text(stringResource(R.string.chat_group_transfer), style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun RowScope.RemoveMemberLabel() {
    Text(stringResource(R.string.chat_group_remove), style = MaterialTheme.typography.labelSmall)
}
