/*
 * Shows a group's info in an AlertDialog and owns all of its state. The busy flag, edit fields,
 * contact selection, invite and join requests are remembered here and passed down, so
 * GroupInfoDialogBody and the edit buttons share them. Two more dialogs are layered on top by
 * flags: the editor while editOpen is true and the delete confirmation while confirmDelete is
 * true. Work is launched in the composition's coroutine scope, so it is cancelled if this dialog
 * leaves the composition.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.GroupInviteDto
import pe.midanex.app.data.GroupJoinRequestDto

/**
 * Group info, opened from the conversation menu: the body is GroupInfoDialogBody (members and their
 * actions, add members, invite code, join requests); the edit dialog and, for the owner, deleting the group
 * sit around it. My role comes from the server's copy of the group.
 */
@Composable
fun GroupInfoDialog(
    detail: ChatConversationDto,
    contacts: List<ChatContactDto>,
    repository: AuthRepository,
    onDismiss: () -> Unit,
    onUpdated: (ChatConversationDto) -> Unit,
    onNotice: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val myRole = detail.myRole
    // Only owner or admin may manage; any other role, including null, gets a read-only body.
    // Deleting is narrower still and is for the owner only.
    val canManage = myRole == "owner" || myRole == "admin"
    // Contacts already in the group are dropped by matching member userId against contact id; if
    // every contact is a member, the list is empty.
    val available = contacts.filter { c -> detail.members.none { it.userId == c.id } }
    // One busy flag is shared by all actions, so a running request disables the other actions'
    // buttons.
    val busy = remember { mutableStateOf(false) }
    val editOpen = remember { mutableStateOf(false) }
    val editTitle = remember { mutableStateOf("") }
    val editDescription = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val addOpen = remember { mutableStateOf(false) }
    val invite = remember { mutableStateOf<GroupInviteDto?>(null) }
    val joinRequests = remember { mutableStateOf(emptyList<GroupJoinRequestDto>()) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Keyed on the group id, so join requests reload only when a different group is shown; a role
    // change for the same id does not rerun it.
    LaunchedEffect(detail.id) { loadGroupJoinRequests(canManage, repository, detail, joinRequests) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(detail.title ?: stringResource(R.string.chat_group_info)) },
        text = {
            GroupInfoDialogBody(
                detail, canManage, editTitle, editDescription, myRole, scope, onUpdated, onNotice, repository,
                available, busy, editOpen, selected, addOpen, invite, joinRequests,
            )()
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        dismissButton = if (myRole == "owner") {
            {
                // Disabled while a request is running; the tap only opens the confirmation, and
                // the delete waits for that second dialog.
                TextButton(onClick = { confirmDelete.value = true }, enabled = !busy.value) {
                    Text(stringResource(R.string.chat_group_delete))
                }
            }
        } else null,
    )
    if (editOpen.value) {
        AlertDialog(
            onDismissRequest = { editOpen.value = false },
            title = { Text(stringResource(R.string.chat_group_edit)) },
            text = { GroupInfoDialogFields(editTitle, editDescription, busy) },
            confirmButton = {
                GroupInfoSaveButton(
                    scope, onUpdated, onNotice, repository, detail, editTitle, editDescription, busy, selected,
                    addOpen, editOpen,
                ).Content()
            },
            dismissButton = { GroupInfoCancelButton(busy, editOpen).Content() },
        )
    }
    // The confirm button closes this dialog before launching deleteGroup, so the same dialog
    // cannot start a second delete.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            text = { Text(stringResource(R.string.chat_group_delete_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch { deleteGroup(repository, detail, busy, onNotice, onDeleted) }
                }) { Text(stringResource(R.string.chat_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text(stringResource(R.string.chat_cancel)) }
            },
        )
    }
}
