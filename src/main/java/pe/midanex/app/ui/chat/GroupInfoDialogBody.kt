/*
 * Draws the body of a group-info dialog in Compose. It shows the member count, the description and
 * the member list, and managers also get controls to edit the group, add members, create an invite
 * code and answer join requests. All dialog state lives in MutableState objects the caller owns,
 * so a click here writes to them and the caller's UI recomposes. The shared busy flag is set while
 * a repository call runs and disables the buttons that read it. Calls run in the given coroutine
 * scope, and results come back through onUpdated, which takes a new conversation, and onNotice,
 * which takes a message.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import pe.midanex.app.R

/**
 * Holds the conversation detail, the user's permissions and every piece of mutable dialog state as
 * constructor values, then renders them when invoked as a composable; it keeps no state of its
 * own.
 */
internal class GroupInfoDialogBody(
    private val detail: pe.midanex.app.data.ChatConversationDto,
    private val canManage: Boolean,
    private val editTitle: androidx.compose.runtime.MutableState<String>,
    private val editDescription: androidx.compose.runtime.MutableState<String>,
    private val myRole: String?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onUpdated: (pe.midanex.app.data.ChatConversationDto) -> Unit,
    private val onNotice: (String) -> Unit,
    private val repository: pe.midanex.app.data.AuthRepository,
    private val available: List<pe.midanex.app.data.ChatContactDto>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val editOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val selected: androidx.compose.runtime.MutableState<Set<String>>,
    private val addOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val invite: androidx.compose.runtime.MutableState<pe.midanex.app.data.GroupInviteDto?>,
    private val joinRequests: androidx.compose.runtime.MutableState<List<pe.midanex.app.data.GroupJoinRequestDto>>,
) {
    /**
     * Called like a function from composition; every read of a MutableState value below subscribes
     * this body to that state, so changing it from outside recomposes the dialog.
     */
    @Composable
    operator fun invoke() {
        // These locals shadow the constructor properties of the same names and hold the same
        // values, so the body and its lambdas read them directly.
        val detail = detail
        val canManage = canManage
        val myRole = myRole
        val onUpdated = onUpdated
        val onNotice = onNotice
        androidx.compose.foundation.layout.Column(modifier = Modifier, verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start, content = {
        Text(
            text = stringResource(R.string.chat_group_member_count, detail.memberCount),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val description = detail.description
        if (!description.isNullOrBlank()) {
            // The gap and description appear only when the description has at least one
            // non-whitespace character, so null, empty and blank descriptions all take no space.
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (canManage) {
            // Shown only to managers; the click copies the current title and description into the
            // edit fields before opening the editor, with null becoming an empty string. Keying
            // remember on detail gives a fresh lambda when a new conversation arrives, so the
            // fields start from the latest values.
            TextButton(
                onClick = remember(detail, editTitle, editDescription) {
                    {
                        editTitle.value = detail.title.orEmpty()
                        editDescription.value = detail.description.orEmpty()
                        editOpen.value = true
                    }
                },
                enabled = !busy.value,
            ) {
                Text(stringResource(R.string.chat_group_edit))
            }
        }
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(6.dp))
        LazyColumn(modifier = Modifier.height(300.dp)) {
            // Each row is a GroupInfoMembersItem: avatar, name, role and the actions this user may take on
            // that member (role, transfer, remove).
            items(detail.members.size, key = { detail.members[it].id }) { index ->
                GroupInfoMembersItem(detail.members, myRole, scope, onUpdated, onNotice, repository, detail, canManage, busy, selected, addOpen)(this, index)
            }
        }
        if (canManage) {
            // The toggle appears only when there are contacts to add, and the picker and confirm
            // button below are nested inside this check as well.
            if (available.isNotEmpty()) {
                TextButton(
                    onClick = remember { { addOpen.value = !addOpen.value } },
                    enabled = !busy.value,
                ) {
                    Text(stringResource(R.string.chat_group_add_members))
                }
            if (addOpen.value) {
                // The picker has a fixed 150 dp height, so long contact lists scroll inside the
                // dialog, and each row is keyed by contact id.
                LazyColumn(modifier = Modifier.height(150.dp)) {
                    items(available, key = { it.id }) { contact ->
                        TextButton(
                            onClick = remember(contact, selected) {
                                {
                                    // The set is immutable, so a new set is assigned, which is
                                    // what triggers recomposition; with {a} selected, tapping a
                                    // gives {} and tapping b gives {a, b}.
                                    selected.value = if (contact.id in selected.value) {
                                        selected.value - contact.id
                                    } else {
                                        selected.value + contact.id
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) {
                            // A check mark prefix marks a selected contact and a plus marks an
                            // unselected one, read from the same set the click updates.
                            Text(
                                (if (contact.id in selected.value) "✓ " else "+ ") +
                                    contact.displayName,
                            )
                        }
                    }
                }
                // Enabled only when at least one contact is selected and nothing is busy; it hands
                // groupInfoDialogPerform the scope, the shared states, the callbacks, a call that
                // sends the selected ids as a list to chatAddGroupMembers, and a notice text.
                TextButton(
                    onClick = remember(scope, detail, repository, onUpdated, onNotice) {
                        {
                            groupInfoDialogPerform(
                                scope,
                                busy,
                                onUpdated,
                                onNotice,
                                selected,
                                addOpen,
                                { repository.chatAddGroupMembers(detail.id, selected.value.toList()) },
                                "Miembros agregados",
                            )
                        }
                    },
                    enabled = selected.value.isNotEmpty() && !busy.value,
                ) {
                    Text(stringResource(R.string.chat_group_add))
                }
            }
            }
            TextButton(
                onClick = remember(scope, repository, detail, onNotice) {
                    {
                  scope.launch {
                    // busy goes up before the request and back down right after it, because
                    // runCatching turns a thrown error into a failed result and so the reset line
                    // is always reached.
                    busy.value = true
                    val result = runCatching { repository.chatCreateGroupInvite(detail.id) }
                    busy.value = false
                    // On success the returned invite is stored, which makes the code text below
                    // appear; on failure the error message is shown, or an empty string when it
                    // has none.
                    result
                      .onSuccess { invite.value = it }
                      .onFailure { onNotice(it.message.orEmpty()) }
                  }
                }
                },
                enabled = !busy.value,
            ) {
                Text(stringResource(R.string.chat_group_invite_regenerate))
            }
            // Shown only while an invite value is held, either one just created here or one set by
            // the caller.
            invite.value?.let { code ->
                Text(
                    text = stringResource(R.string.chat_group_invite_code, code.code),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                text = stringResource(R.string.chat_group_requests),
                style = MaterialTheme.typography.labelLarge,
            )
            // With no pending requests a single empty-state line is shown instead of rows.
            if (joinRequests.value.isEmpty()) {
                Text(
                    text = stringResource(R.string.chat_group_requests_empty),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Requests are drawn with a plain loop rather than a lazy list, so every row is
                // composed at once.
                joinRequests.value.forEach { request ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        // Weight 1 gives the name all the width the two buttons leave, and one
                        // line keeps a long name from pushing them off the row.
                        Text(request.displayName, modifier = Modifier.weight(1f), maxLines = 1)
                        TextButton(
                            onClick = remember(scope, onUpdated, repository, detail, request, onNotice) {
                                {
                                    scope.launch {
                              busy.value = true
                              // Sends the approve action for this request; success passes the
                              // returned conversation to onUpdated and removes from the local list
                              // every request with the same userId.
                              val result = runCatching { repository.chatRespondJoinRequest(detail.id, request.id, "approve") }
                              busy.value = false
                              result.onSuccess { updated ->
                                onUpdated(updated)
                                joinRequests.value = joinRequests.value.filterNot { it.userId == request.userId }
                                onNotice("Solicitud aprobada")
                              }
                                .onFailure { onNotice(it.message.orEmpty()) }
                            }
                                }
                            },
                            enabled = !busy.value,
                        ) {
                            Text(stringResource(R.string.chat_group_approve))
                        }
                        TextButton(
                            onClick = remember(scope, onUpdated, repository, detail, request, onNotice) {
                                {
                              scope.launch {
                                busy.value = true
                                // Sends the reject action; success updates the conversation and
                                // removes this user's requests the same way approval does, but
                                // shows no notice, while failure still reports the error.
                                val result = runCatching { repository.chatRespondJoinRequest(detail.id, request.id, "reject") }
                                busy.value = false
                                result.onSuccess { updated ->
                                  onUpdated(updated)
                                  joinRequests.value = joinRequests.value.filterNot { it.userId == request.userId }
                                }
                                  .onFailure { onNotice(it.message.orEmpty()) }
                              }
                            }
                        },
                            enabled = !busy.value,
                        ) {
                            Text(stringResource(R.string.chat_group_reject))
                        }
                    }
                }
            }
        }
        })
    }
}
