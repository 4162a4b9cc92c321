/*
 * A Compose text button submits the new-group form: it sends the trimmed title and the selected
 * member ids to the repository. On success it closes the form, selects the returned conversation
 * and calls refreshLists. The class only holds the state objects the screen passes in, and invoke
 * copies them into locals. groupTitle, groupMembers and creatingGroup decide whether the button is
 * enabled. creatingGroup is set before the coroutine starts and cleared in finally, which keeps
 * the button disabled for the whole request.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.local.ChatCache

internal class ChatTabCreateGroupButton(
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val cache: ChatCache,
    private val groupTitle: MutableState<String>,
    private val groupMembers: MutableState<Set<String>>,
    private val creatingGroup: MutableState<Boolean>,
    private val showNewGroup: MutableState<Boolean>,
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val scope = this.scope
        val groupTitle = this.groupTitle
        val groupMembers = this.groupMembers
        val creatingGroup = this.creatingGroup
        val repository = this.repository
        val showNewGroup = this.showNewGroup
        val selected = this.selected
        val notice = this.notice
        val cache = this.cache
        val archivedMode = this.archivedMode
        val archivedConversations = this.archivedConversations
        val conversations = this.conversations
        val contacts = this.contacts
        val requests = this.requests
        val requestCount = this.requestCount
        val statusFeed = this.statusFeed
        val error = this.error
        val loading = this.loading
        TextButton(
            onClick = {
                creatingGroup.value = true
                scope.launch {
                    try {
                        // Trimming here matches the enabled check, so a title of "  Team  " is
                        // sent as "Team". The member set becomes a list with no duplicate ids.
                        val dto = repository.chatCreateGroup(groupTitle.value.trim(), groupMembers.value.toList())
                        // These steps run only if chatCreateGroup returns normally. Any exception
                        // skips them and the refresh too.
                        showNewGroup.value = false
                        selected.value = dto
                        notice.value = "Grupo creado"
                        refreshLists(
                            scope = scope,
                            repository = repository,
                            cache = cache,
                            archivedMode = archivedMode,
                            archivedConversations = archivedConversations,
                            conversations = conversations,
                            contacts = contacts,
                            requests = requests,
                            requestCount = requestCount,
                            statusFeed = statusFeed,
                            notice = notice,
                            error = error,
                            loading = loading,
                        )
                    } catch (exc: Exception) {
                        // Failures go to notice, not error, with a fixed fallback text when the
                        // exception carries no message.
                        notice.value = exc.message ?: "No se pudo crear el grupo"
                    } finally {
                        // Runs after both success and failure, so the button and the Close button
                        // are enabled again.
                        creatingGroup.value = false
                    }
                }
            },
            enabled = groupTitle.value.trim().isNotEmpty() && groupMembers.value.isNotEmpty() && !creatingGroup.value,
        ) {
            Text("Crear")
        }
    }
}
