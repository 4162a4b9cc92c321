package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.local.ChatCache

/**
 * Composable content for saving a contact's alias in the chat tab.
 *
 * When invoked, it displays a `TextButton` that saves the alias draft for the given `contact`
 * within the coroutine scope and then refreshes the chat lists.
 *
 * @property aliasDraft A `MutableState` containing the current draft of the alias being edited.
 * @property scope A `CoroutineScope` to handle asynchronous operations such as saving the alias.
 * @property repository An `AuthRepository` instance used to save the alias.
 * @property contact A `ChatContactDto` representing the contact whose alias is being edited.
 * @property aliasUpdatedText A `String` message to display when the alias is successfully updated.
 * @property cache A `ChatCache` instance passed on when refreshing the lists after saving the alias.
 * @property aliasErrorText A `String` message to display if saving the alias fails without a message.
 * @property aliasTarget The state to track the currently selected contact for alias editing.
 * @property notice A `MutableState` containing a notice message to display to the user.
 * @property archivedMode A `MutableState` indicating whether the chat is in "archived" mode.
 * @property archivedConversations A `MutableState` containing the list of archived conversations.
 * @property conversations A `MutableState` containing the list of active conversations.
 * @property contacts A `MutableState` containing the list of user contacts.
 * @property requests A `MutableState` containing the pending chat request data.
 * @property requestCount A `MutableIntState` representing the number of pending requests.
 * @property statusFeed A `MutableState` containing the status updates feed.
 * @property error A `MutableState` containing an error message to report to the user.
 * @property loading A `MutableState` containing the loading state of the chat data.
 */
internal class ChatTabSaveAliasContent(
    private val aliasDraft: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val contact: ChatContactDto,
    private val aliasUpdatedText: String,
    private val cache: ChatCache,
    private val aliasErrorText: String,
    private val aliasTarget: MutableState<ChatContactDto?>,
    private val notice: MutableState<String?>,
    private val archivedMode: MutableState<Boolean>,
    private val archivedConversations: MutableState<List<ChatConversationDto>>,
    private val conversations: MutableState<List<ChatConversationDto>>,
    private val contacts: MutableState<List<ChatContactDto>>,
    private val requests: MutableState<ChatRequestsDto>,
    private val requestCount: MutableIntState,
    private val statusFeed: MutableState<StatusFeedDto?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Clicking sends the alias for this contact, closes the editor on success and reloads the
        // chat lists. On failure the editor stays open with the draft intact, so the user can
        // retry.
        TextButton(
            onClick = remember(aliasDraft, scope, repository, contact, aliasUpdatedText, cache, aliasErrorText) {
                fun() {
                    // A blank draft is sent as null
                    val value = aliasDraft.value.trim().takeIf { it.isNotEmpty() }
                    // The trimmed value is taken before launching, so edits made while the request
                    // runs do not change what is sent.
                    scope.launch {
                        try {
                            // If this throws, the lines below are skipped. aliasTarget then stays
                            // set and the editor remains open.
                            repository.chatUpdateAlias(contact.id, value)
                            // The editor is closed only after the server call succeeds.
                            aliasTarget.value = null
                            notice.value = aliasUpdatedText
                            // This call is inside the try, so an exception thrown here is reported
                            // like a failed save and replaces the success notice.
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
                        } catch (e: Exception) {
                            // Failures appear only as a notice, and error is left unchanged.
                            // aliasErrorText is used when the exception carries no message.
                            notice.value = e.message ?: aliasErrorText
                        }
                    }
                }
            },
            content = {
                Text(stringResource(R.string.chat_alias_save))
            }
        )
    }
}
