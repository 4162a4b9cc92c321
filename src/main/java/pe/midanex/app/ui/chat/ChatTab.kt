/*
 * Keeps all of the chat tab's state as remembered MutableState holders inside ChatTab and passes
 * the same holders to helper functions, so a write from any loader, poller, dialog or socket loop
 * recomposes the tab. Keyed LaunchedEffects start the first load, the capability fetch, the poll
 * for the current selection, the handling of open requests, notice clearing, chat search and the
 * status socket loop, and a lifecycle observer reloads the lists on later resumes. The body draws
 * the banner and then either the open ConversationScreen or ChatList, depending on selected,
 * followed by the dialogs that their flags or targets switch on. ChatList builds the search field,
 * the section chips and the three sections. showNotifications turns unread notifications into the
 * notice.
 */
package pe.midanex.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.CallDto
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatPeerDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.ChatSearchDto
import pe.midanex.app.data.ChatSocket
import pe.midanex.app.data.ChatUserDto
import pe.midanex.app.data.GroupCallJoinDto
import pe.midanex.app.data.GroupCallParticipantDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.StatusViewDto
import pe.midanex.app.data.local.ChatCache

/**
 * The Chats tab: the chat list (cached first, then the server, polled while no chat is open), the
 * archived view, search of chats and messages, contacts with their aliases, contact requests and
 * user search, new and joined groups, the guardian invite of an account that can't chat yet, and
 * the notice banner. An open conversation (tapped, or asked for through [openConversationId] with a
 * new [openConversationRequest]) replaces the list until it is closed.
 */
@Composable
fun ChatTab(
    repository: AuthRepository,
    openConversationId: String?,
    openConversationRequest: Int,
    onOpenConversationConsumed: () -> Unit,
) {
    // The context is needed for ChatCache and for getString inside click and coroutine callbacks,
    // where stringResource can't be called because they are not composable.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps a single ChatCache for as long as ChatTab stays in composition; without it
    // every recomposition would build a new one.
    val cache = remember { ChatCache(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // These strings are resolved here, during composition, because they are handed to suspend
    // helpers that cannot call stringResource.
    val openConversationMissingText = stringResource(R.string.chat_conversation_not_found)
    val aliasUpdatedText = stringResource(R.string.chat_alias_updated)
    val aliasErrorText = stringResource(R.string.chat_alias_error)

    // null shows the list. A conversation replaces the list with ConversationScreen and is also
    // the key of the chat poll.
    val selected = remember { mutableStateOf<ChatConversationDto?>(null) }
    // This is the message the open conversation should jump to. Opening from the list clears it,
    // and a message search hit sets it.
    val focusMessageId = remember { mutableStateOf<String?>(null) }
    // It starts at 0 and is passed to openConversation together with the request counter.
    val handledOpenRequest = remember { mutableIntStateOf(0) }
    val conversations = remember { mutableStateOf(emptyList<ChatConversationDto>()) }
    val archivedConversations = remember { mutableStateOf(emptyList<ChatConversationDto>()) }
    val archivedMode = remember { mutableStateOf(false) }
    val contacts = remember { mutableStateOf(emptyList<ChatContactDto>()) }
    val requests = remember { mutableStateOf(ChatRequestsDto()) }
    // It is shown on the Requests chip only when greater than 0.
    val requestCount = remember { mutableIntStateOf(0) }
    val statusFeed = remember { mutableStateOf<StatusFeedDto?>(null) }
    val statusViewsFor = remember { mutableStateOf<String?>(null) }
    val statusViews = remember { mutableStateOf(emptyList<StatusViewDto>()) }
    // notice and error both feed the banner, and error takes precedence when both are set.
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val section = remember { mutableStateOf(ChatSection.CHATS) }
    // These are the capability strings checked in this file: "calls" turns call options on, and
    // "guardian_invite" without "chat" shows the guardian banner.
    val capabilities = remember { mutableStateOf(emptyList<String>()) }
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<ChatSearchDto?>(null) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val searching = remember { mutableStateOf(false) }
    val userQuery = remember { mutableStateOf("") }
    val userResults = remember { mutableStateOf(emptyList<ChatUserDto>()) }
    val userSearching = remember { mutableStateOf(false) }
    val userSearchError = remember { mutableStateOf<String?>(null) }
    val showNewGroup = remember { mutableStateOf(false) }
    val groupTitle = remember { mutableStateOf("") }
    val groupMembers = remember { mutableStateOf(emptySet<String>()) }
    val creatingGroup = remember { mutableStateOf(false) }
    val showJoinGroup = remember { mutableStateOf(false) }
    val joinCode = remember { mutableStateOf("") }
    val joining = remember { mutableStateOf(false) }
    val aliasTarget = remember { mutableStateOf<ChatContactDto?>(null) }
    val aliasDraft = remember { mutableStateOf("") }
    val showGuardianInvite = remember { mutableStateOf(false) }
    val guardianContact = remember { mutableStateOf("") }
    val guardianBusy = remember { mutableStateOf(false) }
    val groupInfoTarget = remember { mutableStateOf<ChatConversationDto?>(null) }
    // Remembered so that the socket loop at 142 and the DisposableEffect at 146 share the same
    // instance.
    val statusSocket = remember { ChatSocket() }
    // The call states are owned here and shared by ChatTabCalls, the status socket loop and the
    // call options built for the open conversation.
    val activeCall = remember { mutableStateOf<CallCredentialsDto?>(null) }
    val activeGroupCall = remember { mutableStateOf<GroupCallJoinDto?>(null) }
    val pendingGroupCall = remember { mutableStateOf<GroupCallJoinDto?>(null) }
    val groupParticipants = remember { mutableStateOf(emptyList<GroupCallParticipantDto>()) }
    val groupCallActive = remember { mutableStateOf(false) }
    val callBusy = remember { mutableStateOf(false) }
    val groupInvite = remember { mutableStateOf<CallDto?>(null) }
    val showCallHistory = remember { mutableStateOf(false) }

    // Wraps chatTabRefresh and its long argument list so callbacks and the resume observer can
    // reload with a no-argument call.
    val refresh: () -> Unit = {
        chatTabRefresh(loading, scope, repository, cache, archivedMode, archivedConversations, conversations, contacts,
            requests, requestCount, statusFeed, notice, error)
    }
    // Given to the request rows: each change shows its message and then reloads the lists.
    val onChanged: (String) -> Unit = { msg -> notice.value = msg; refresh() }

    // Keyed on Unit, so it runs once when ChatTab enters composition and not on recompositions.
    LaunchedEffect(Unit) {
        loadChatConversations(cache, conversations, loading, scope, repository, archivedMode, archivedConversations,
            contacts, requests, requestCount, statusFeed, notice, error)
    }
    LaunchedEffect(Unit) { loadChatCapabilities(repository, capabilities) }
    // Keyed on the selection, so opening or closing a chat cancels the running pollChat and starts
    // a new one for the new value.
    LaunchedEffect(selected.value) { pollChat(this, selected, repository, cache, conversations, requests, requestCount, notice) }
    // Keyed only on the request number. If the caller bumps it from 3 to 4, the open runs again
    // even with the same openConversationId; an unchanged number never reruns it.
    LaunchedEffect(openConversationRequest) {
        openConversation(openConversationRequest, openConversationId, onOpenConversationConsumed, cache,
            openConversationMissingText, handledOpenRequest, selected, focusMessageId, repository, conversations, notice)
    }
    // Each new notice value cancels the previous chatTabNoticeClear run and starts another for the
    // current text.
    LaunchedEffect(notice.value) { chatTabNoticeClear(notice) }
    // Every edit of the query cancels the search coroutine of the previous text, so only the
    // latest query's run can finish.
    LaunchedEffect(searchQuery.value) { chatTabSearch(repository, searchQuery, searchResults, searchError, searching) }
    LaunchedEffect(Unit) { pollChatStatusFeed(this, repository, selected, statusFeed) }
    // The loop gets the call states as well as the status states, so incoming socket events can
    // start calls and invites without ChatTabCalls.
    LaunchedEffect(Unit) {
        statusSocketLoop(repository, statusSocket, scope, activeCall, pendingGroupCall, groupInvite, activeGroupCall,
            groupParticipants, groupCallActive, statusFeed, statusViewsFor, statusViews)
    }
    // Keyed on the remembered socket, so it runs once. The result StatusSocketDisposable returns
    // is what runs when the tab leaves composition.
    DisposableEffect(statusSocket) { StatusSocketDisposable(statusSocket) }
    DisposableEffect(lifecycleOwner) {
        // Coming back to the app reloads the lists (the first resume is the start, already loading).
        var started = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Traced: the first ON_RESUME only sets started to true; the second and every
                // later resume call refresh.
                if (started) refresh() else started = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is added just above, and ObserverDisposable receives both the owner and the
        // observer for the disposal step.
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Called on every composition before the layout, so the call dialogs and the overlay appear
    // whether the list or a conversation is showing.
    ChatTabCalls(repository, selected, notice, activeCall, activeGroupCall, pendingGroupCall, groupParticipants,
        groupCallActive, callBusy, groupInvite, showCallHistory)

    Column(Modifier.fillMaxSize()) {
        // For example, with error "x" and notice "y" the banner shows "x" in error colours; "y"
        // only appears once error is null.
        val banner = error.value ?: notice.value
        if (banner != null) {
            Surface(
                color = if (error.value != null) MaterialTheme.colorScheme.errorContainer
                else MaterialTheme.colorScheme.secondaryContainer,
                modifier = Modifier.fillMaxWidth(),
            ) { NoticeBannerText(isError = error.value != null, text = banner)() }
        }
        // Read once into a local so the whole branch works with one non-null conversation.
        val open = selected.value
        if (open != null) {
            // Only composed while a conversation is open. Back just clears the selection, while
            // the top bar's onBack also refreshes the lists.
            BackHandler { selected.value = null }
            // people comes from the contacts mapped to peers, and forwardTargets is the
            // non-archived list only, so archived chats are not offered as forward targets.
            ConversationScreen(
                conversation = open,
                repository = repository,
                cache = cache,
                people = contacts.value.map { ChatPeerDto(it.id, it.displayName, it.avatarUrl, it.alias) },
                forwardTargets = conversations.value,
                focusMessageId = focusMessageId.value,
                callUi = chatTabCallUi(scope, repository, open, "calls" in capabilities.value, notice, activeCall,
                    activeGroupCall, pendingGroupCall, groupParticipants, groupCallActive, callBusy, showCallHistory),
                onBack = { selected.value = null; refresh() },
                onNotice = { notice.value = it },
                onGroupInfo = { c -> scope.launch { loadGroup(repository, c, groupInfoTarget, notice) } },
                onBlock = {
                    scope.launch {
                        // Uses the peer of the conversation captured when this screen was
                        // composed. Success closes the chat and reloads; failure keeps it open and
                        // shows the error message or a generic one.
                        runCatching { repository.chatBlock(open.peer.id) }
                            .onSuccess { notice.value = context.getString(R.string.chat_blocked); selected.value = null; refresh() }
                            .onFailure { notice.value = it.message ?: context.getString(R.string.chat_error) }
                    }
                },
                onMembershipEvent = { type ->
                    scope.launch {
                        // A membership event in the open group is handed over with its type and
                        // nearly every state holder, because the group, the selection and the
                        // lists may all need reloading.
                        refreshGroupAfterUpdate(type, selected, notice, repository, open, groupInfoTarget, scope, cache,
                            archivedMode, archivedConversations, conversations, contacts, requests, requestCount, statusFeed,
                            error, loading)
                    }
                },
            )
        } else {
            // The list side receives the same holders, so its writes (selection, dialogs flags,
            // alias target) drive the dialogs below.
            ChatList(
                repository, scope, cache, selected, focusMessageId, conversations, archivedConversations, archivedMode,
                contacts, requests, requestCount, statusFeed, statusViewsFor, statusViews, notice, error, loading, section,
                capabilities, searchQuery, searchResults, searching, userQuery, userResults, userSearching, userSearchError,
                showNewGroup, showJoinGroup, aliasTarget, aliasDraft, showGuardianInvite, onChanged, refresh,
            )
        }
    }

    // While creatingGroup is true, a tap outside or back does nothing, so the dialog stays open
    // until the create call finishes.
    if (showNewGroup.value) {
        AlertDialog(
            onDismissRequest = { if (!creatingGroup.value) showNewGroup.value = false },
            title = { Text(stringResource(R.string.chat_new_group)) },
            text = { ChatTabContent(groupTitle, creatingGroup, contacts, groupMembers) },
            confirmButton = {
                ChatTabCreateGroupButton(scope, repository, cache, groupTitle, groupMembers, creatingGroup, showNewGroup,
                    selected, notice, archivedMode, archivedConversations, conversations, contacts, requests, requestCount,
                    statusFeed, error, loading)()
            },
            dismissButton = { ChatTabCloseGroupButton(creatingGroup, showNewGroup)() },
        )
    }
    // The same guard applies with joining: the join dialog can't be dismissed while the join call
    // is running.
    if (showJoinGroup.value) {
        AlertDialog(
            onDismissRequest = { if (!joining.value) showJoinGroup.value = false },
            title = { Text(stringResource(R.string.chat_join_group)) },
            text = { JoinGroupCodeField(joinCode, joining)() },
            confirmButton = {
                JoinGroupConfirmButton(scope, repository, cache, joinCode, joining, showJoinGroup, selected, notice, archivedMode,
                    archivedConversations, conversations, contacts, requests, requestCount, statusFeed, error, loading)()
            },
            dismissButton = { JoinGroupCancelButton(joining, showJoinGroup)() },
        )
    }
    // A non-null alias target shows the dialog for that contact. aliasDraft was prefilled when the
    // target was set, and dismissing only clears the target.
    aliasTarget.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { aliasTarget.value = null },
            title = { Text(stringResource(R.string.chat_alias_edit)) },
            text = { ChatTabAliasFieldContent(aliasDraft)() },
            confirmButton = {
                ChatTabSaveAliasContent(aliasDraft, scope, repository, contact, aliasUpdatedText, cache, aliasErrorText,
                    aliasTarget, notice, archivedMode, archivedConversations, conversations, contacts, requests,
                    requestCount, statusFeed, error, loading)()
            },
            dismissButton = { ChatTabCancelAliasContent(aliasTarget)() },
        )
    }
    // Dismissal and the text field are both blocked while guardianBusy is true, so the contact
    // can't change during a send.
    if (showGuardianInvite.value) {
        AlertDialog(
            onDismissRequest = { if (!guardianBusy.value) showGuardianInvite.value = false },
            title = { Text(stringResource(R.string.chat_guardian_invite_title)) },
            text = {
                OutlinedTextField(
                    value = guardianContact.value,
                    onValueChange = { guardianContact.value = it },
                    label = { Text(stringResource(R.string.chat_guardian_contact)) },
                    singleLine = true,
                    enabled = !guardianBusy.value,
                )
            },
            confirmButton = { ChatTabInviteButton(scope, repository, guardianBusy, guardianContact, notice, showGuardianInvite) },
            dismissButton = {
                ChatTabCancelButton(showGuardianInvite, guardianBusy) { Text(stringResource(R.string.chat_cancel)) }
            },
        )
    }
    // onUpdated replaces the dialog's data and, when the open conversation has the same id, the
    // open conversation too. onDeleted closes both and reloads the lists.
    groupInfoTarget.value?.let { detail ->
        GroupInfoDialog(
            detail = detail,
            contacts = contacts.value,
            repository = repository,
            onDismiss = { groupInfoTarget.value = null },
            onUpdated = { updated ->
                groupInfoTarget.value = updated
                if (selected.value?.id == updated.id) selected.value = updated
            },
            onNotice = { notice.value = it },
            onDeleted = { groupInfoTarget.value = null; selected.value = null; refresh() },
        )
    }
}

/** The list side of the tab: banner below it, then statuses, search, the section chips and the section. */
@Composable
private fun ChatList(
    repository: AuthRepository,
    scope: kotlinx.coroutines.CoroutineScope,
    cache: ChatCache,
    selected: MutableState<ChatConversationDto?>,
    focusMessageId: MutableState<String?>,
    conversations: MutableState<List<ChatConversationDto>>,
    archivedConversations: MutableState<List<ChatConversationDto>>,
    archivedMode: MutableState<Boolean>,
    contacts: MutableState<List<ChatContactDto>>,
    requests: MutableState<ChatRequestsDto>,
    requestCount: androidx.compose.runtime.MutableIntState,
    statusFeed: MutableState<StatusFeedDto?>,
    statusViewsFor: MutableState<String?>,
    statusViews: MutableState<List<StatusViewDto>>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    section: MutableState<ChatSection>,
    capabilities: MutableState<List<String>>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<ChatSearchDto?>,
    searching: MutableState<Boolean>,
    userQuery: MutableState<String>,
    userResults: MutableState<List<ChatUserDto>>,
    userSearching: MutableState<Boolean>,
    userSearchError: MutableState<String?>,
    showNewGroup: MutableState<Boolean>,
    showJoinGroup: MutableState<Boolean>,
    aliasTarget: MutableState<ChatContactDto?>,
    aliasDraft: MutableState<String>,
    showGuardianInvite: MutableState<Boolean>,
    onChanged: (String) -> Unit,
    refresh: () -> Unit,
) {
    // Clears focusMessageId so a previous search hit's message doesn't carry into a conversation
    // opened from the list.
    val open: (ChatConversationDto) -> Unit = { focusMessageId.value = null; selected.value = it }
    // Unlike refresh, this suspends inside the caller's coroutine, so the reload starts only after
    // the pin or archive call has returned.
    val afterToggle: suspend () -> Unit = {
        refreshLists(scope, repository, cache, archivedMode, archivedConversations, conversations, contacts, requests,
            requestCount, statusFeed, notice, error, loading)
    }
    Column(Modifier.fillMaxSize()) {
        ChatTabStatuses(scope, repository, cache, archivedMode, archivedConversations, conversations, contacts, requests,
            requestCount, statusFeed, notice, error, loading, statusViewsFor, statusViews)
        // Shown only when the account has "guardian_invite" but lacks "chat".
        if ("guardian_invite" in capabilities.value && "chat" !in capabilities.value) {
            Surface(color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(stringResource(R.string.chat_guardian_invite_body), Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { showGuardianInvite.value = true }) {
                        Text(stringResource(R.string.chat_guardian_invite_title))
                    }
                }
            }
        }
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            label = { Text(stringResource(R.string.chat_search_chats_hint)) },
            singleLine = true,
            trailingIcon = if (searchQuery.value.isNotEmpty()) {
                { ChatSearchBarClearButton.ChatSearchBar { searchQuery.value = "" }.Content() }
            } else null,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // The query is trimmed before the check: " a " has length 1 and keeps the sections, while
        // "ab" shows the results and return@Column skips the chips and sections.
        if (searchQuery.value.trim().length >= 2) {
            // A conversation hit opens through open, which clears the focus. A message hit sets
            // the message id first, so that conversation opens at that message.
            SearchResults(searchResults.value, searching.value, open) { hit ->
                focusMessageId.value = hit.message.id
                selected.value = hit.conversation
            }
            return@Column
        }
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips follow ChatSection.entries order, and the when below has to name each
            // entry.
            ChatSection.entries.forEach { s ->
                val label = stringResource(
                    when (s) {
                        ChatSection.CHATS -> R.string.chat_tab_chats
                        ChatSection.CONTACTS -> R.string.chat_tab_contacts
                        ChatSection.REQUESTS -> R.string.chat_tab_requests
                    },
                ) + if (s == ChatSection.REQUESTS && requestCount.intValue > 0) " (${requestCount.intValue})" else ""
                Surface(
                    onClick = { section.value = s },
                    shape = RoundedCornerShape(50),
                    color = if (section.value == s) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.surfaceVariant,
                ) { SectionChipContent(section.value == s, label)() }
            }
        }
        when (section.value) {
            ChatSection.CHATS -> {
                Row(Modifier.padding(horizontal = 4.dp)) {
                    // Flipping the mode switches the shown list at once to the other stored list,
                    // and refresh reloads both.
                    TextButton(onClick = { archivedMode.value = !archivedMode.value; refresh() }) {
                        with(ArchiveToggleLabel(archivedMode)) { Label() }
                    }
                    TextButton(onClick = { showNewGroup.value = true }) { Text(stringResource(R.string.chat_new_group)) }
                    TextButton(onClick = { showJoinGroup.value = true }) { Text(stringResource(R.string.chat_join_group)) }
                }
                val list = if (archivedMode.value) archivedConversations.value else conversations.value
                LazyColumn(Modifier.fillMaxSize()) {
                    // With an empty list this shows the loading text while loading is true and the
                    // empty text otherwise.
                    if (list.isEmpty()) {
                        item { EmptyText(stringResource(if (loading.value) R.string.chat_loading else R.string.chat_empty)) }
                    }
                    items(list.size) { i ->
                        ChatsItemContent(
                            list, i, onOpen = open,
                            onTogglePin = { c ->
                                scope.launch {
                                    // A failed pin shows the error but still reloads, so the row
                                    // shows the server's state.
                                    runCatching { repository.chatSetPinned(c.id, !c.pinned) }.onFailure { notice.value = it.message }
                                    afterToggle()
                                }
                            },
                            onToggleMute = { c ->
                                scope.launch {
                                    toggleConversationMute(repository, c, notice, scope, cache, archivedMode,
                                        archivedConversations, conversations, contacts, requests, requestCount, statusFeed,
                                        error, loading)
                                }
                            },
                            onToggleArchive = { c ->
                                scope.launch {
                                    // The new archived flag is the opposite of the current view,
                                    // not of the conversation: in the main list it archives, and
                                    // in the archived view it unarchives.
                                    runCatching { repository.chatSetArchived(c.id, !archivedMode.value) }
                                        .onFailure { notice.value = it.message }
                                    afterToggle()
                                }
                            },
                            archived = archivedMode.value,
                        )
                    }
                }
            }
            ChatSection.CONTACTS -> LazyColumn(Modifier.fillMaxSize()) {
                if (contacts.value.isEmpty()) item { EmptyText(stringResource(R.string.chat_contacts_empty)) }
                items(contacts.value.size) { i ->
                    val c = contacts.value[i]
                    ContactRow(
                        c,
                        onOpen = ContactOpenAction({ contact ->
                            scope.launch { startConversationWithContact(repository, contact, focusMessageId, selected, notice) }
                        }, c),
                        onEditAlias = ContactEditAliasAction({ contact ->
                            aliasTarget.value = contact
                            // The draft starts from the current alias, or empty when the contact
                            // has none.
                            aliasDraft.value = contact.alias.orEmpty()
                        }, c),
                    )
                }
            }
            ChatSection.REQUESTS -> LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Row(Modifier.padding(horizontal = 12.dp)) {
                        OutlinedTextField(
                            value = userQuery.value,
                            onValueChange = { userQuery.value = it },
                            label = { Text(stringResource(R.string.chat_search_users_hint)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // Disabled while a user search is running or when the query is blank, so
                        // whitespace alone never searches.
                        TextButton(
                            onClick = { scope.launch { searchRequests(repository, userSearching, userSearchError, userQuery, userResults) } },
                            enabled = !userSearching.value && userQuery.value.isNotBlank(),
                        ) { Text(stringResource(R.string.chat_search_action)) }
                    }
                    userSearchError.value?.let { EmptyText(it) }
                }
                // Built once per list build from the current results, contacts and requests, then
                // called for each index of the results.
                val rowFor = SearchUserItemContent(userResults.value, contacts.value, requests.value, scope, repository, onChanged)
                items(userResults.value.size) { i -> rowFor(i) }
                val incoming = requests.value.incoming
                val outgoing = requests.value.outgoing
                // The single empty text appears only when both lists are empty, and each header
                // only when its own list has entries.
                if (incoming.isEmpty() && outgoing.isEmpty()) item { EmptyText(stringResource(R.string.chat_requests_empty)) }
                header(incoming.isNotEmpty(), R.string.chat_incoming)
                val incomingRow = RequestsItemContent(incoming, scope, repository, onChanged)
                items(incoming.size) { i -> incomingRow.invoke(this, i) }
                header(outgoing.isNotEmpty(), R.string.chat_outgoing)
                val outgoingRow = OutgoingRequestItemContent(outgoing, scope, repository, onChanged)
                items(outgoing.size) { i -> outgoingRow(i) }
            }
        }
    }
}

/**
 * Adds a header item for the string resource label only when show is true; otherwise it adds
 * nothing.
 */
private fun LazyListScope.header(show: Boolean, label: Int) {
    if (show) item { SectionHeader(stringResource(label)) }
}

/**
 * Turns the unread app notifications into the notice (the latest one shows) and marks them read.
 */
internal suspend fun showNotifications(repository: AuthRepository, notice: MutableState<String?>) {
    // A failed fetch counts as no unread notifications, so nothing is shown or marked.
    val unread = runCatching { repository.chatNotifications(true) }.getOrDefault(emptyList())
    // Only the last notification becomes the notice. Blank parts are dropped before joining, so
    // title "A" with an empty body gives "A".
    unread.lastOrNull()?.let { notice.value = listOf(it.title, it.body).filter { t -> t.isNotBlank() }.joinToString(": ") }
    // Every unread notification is marked read, including those not shown, and each failure is
    // ignored so the rest still get marked.
    unread.forEach { runCatching { repository.chatMarkNotificationRead(it.id) } }
}
