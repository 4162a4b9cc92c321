/*
 * Renders a group-creation form with a title field, a scrollable checklist of contacts to pick as
 * members, and a hint shown until the form is valid. All four pieces of state belong to the caller
 * and are passed in, so edits made here write straight back to it. While the caller marks creation
 * as in progress, the title field, the rows and the checkboxes are disabled.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pe.midanex.app.R
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.ui.components.MakiAvatar

@Composable
internal fun ChatTabContent(
    groupTitleState: MutableState<String>,
    creatingGroupState: MutableState<Boolean>,
    contactsState: MutableState<List<ChatContactDto>>,
    groupMembersState: MutableState<Set<String>>,
) {
    // Title and members are delegated as var because this composable writes them, while
    // creatingGroup and contacts are only read here.
    var groupTitle by groupTitleState
    val creatingGroup by creatingGroupState
    val contacts by contactsState
    var selectedForGroup by groupMembersState
                Column {
                    val title = groupTitle
                    // Needs a non-blank title and at least one member, so a title of two spaces
                    // with three members selected still counts as not ready.
                    val canCreate = title.isNotBlank() && selectedForGroup.isNotEmpty()
                    // An edit longer than 80 characters is dropped whole, not cut short, so
                    // pasting 100 characters leaves the previous title unchanged.
                    OutlinedTextField(
                        value = title,
                        onValueChange = { v -> if (v.length <= 80) groupTitle = v },
                        singleLine = true,
                        label = { Text(stringResource(R.string.chat_group_name)) },
                        enabled = !creatingGroup,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.chat_group_members), style = MaterialTheme.typography.labelLarge)
                    if (contacts.isEmpty()) {
                        Text(
                            stringResource(R.string.chat_contacts_empty),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    } else {
                        // The list is held at a fixed 260dp height however many contacts there
                        // are, and it scrolls inside that box.
                        LazyColumn(modifier = Modifier.height(260.dp)) {
                            // Rows are keyed by contact id, so ids must be unique within contacts,
                            // and a row keeps its identity when the list changes.
                            items(contacts, key = { it.id }) { c ->
                                val on = c.id in selectedForGroup
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = !creatingGroup) {
                                            // Toggling builds a new Set and assigns it, and that
                                            // assignment is what notifies Compose; on was read at
                                            // composition, so each click flips the state shown in
                                            // that row.
                                            selectedForGroup = if (on) selectedForGroup - c.id else selectedForGroup + c.id
                                        }
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Passing null for onCheckedChange leaves the row's clickable
                                    // as the only toggle, so one tap cannot toggle twice.
                                    Checkbox(checked = on, onCheckedChange = null, enabled = !creatingGroup)
                                    MakiAvatar(imageUrl = c.avatarUrl, name = c.displayName, size = 32.dp)
                                    Spacer(Modifier.size(8.dp))
                                    // The label shows the alias when one is set, while the avatar
                                    // above always gets displayName.
                                    Text(
                                        c.alias ?: c.displayName,
                                        maxLines = 1,
                                        softWrap = false,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                    // The hint stays visible until both conditions in canCreate hold, and it hides
                    // once a non-blank title and at least one member are chosen.
                    if (!canCreate) {
                        Text(
                            stringResource(R.string.chat_group_need_member),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
}
