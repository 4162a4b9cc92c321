package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.StatusCommentDto
import pe.midanex.app.data.StatusDto
import pe.midanex.app.data.StatusFeedDto
import pe.midanex.app.data.StatusViewDto
import pe.midanex.app.data.local.ChatCache

/**
 * The chats tab's statuses: the strip, and the dialogs it opens (composer, viewer, who viewed, comments,
 * report). ChatTab owns the lists, the feed and the views that its socket loop refreshes, and passes them in.
 */
@Composable
internal fun ChatTabStatuses(
    scope: CoroutineScope,
    repository: AuthRepository,
    cache: ChatCache,
    archivedMode: MutableState<Boolean>,
    archivedConversations: MutableState<List<ChatConversationDto>>,
    conversations: MutableState<List<ChatConversationDto>>,
    contacts: MutableState<List<ChatContactDto>>,
    requests: MutableState<ChatRequestsDto>,
    requestCount: MutableIntState,
    statusFeed: MutableState<StatusFeedDto?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    statusViewsFor: MutableState<String?>,
    statusViews: MutableState<List<StatusViewDto>>,
) {
    val showStatusComposer = remember { mutableStateOf(false) }
    val viewer = remember { mutableStateOf<List<StatusDto>?>(null) }
    val index = remember { mutableIntStateOf(0) }
    val comment = remember { mutableStateOf("") }
    val statusComments = remember { mutableStateOf(emptyList<StatusCommentDto>()) }
    val showComments = remember { mutableStateOf(false) }
    val statusReportTarget = remember { mutableStateOf<StatusDto?>(null) }
    val statusReportReason = remember { mutableStateOf("") }
    val refresh: suspend () -> Unit = {
        refreshLists(scope, repository, cache, archivedMode, archivedConversations, conversations, contacts, requests,
            requestCount, statusFeed, notice, error, loading)
    }
    // Mine with none yet opens the composer; a contact's list opens the viewer at its first status.
    val open: (suspend () -> List<StatusDto>, Boolean) -> Unit = { load, mine ->
        scope.launch {
            runCatching { load() }
                .onSuccess {
                    if (it.isEmpty()) { if (mine) showStatusComposer.value = true } else {
                        index.intValue = 0
                        viewer.value = it
                    }
                }
                .onFailure { notice.value = it.message ?: "No se pudieron cargar los estados" }
        }
    }
    StatusStrip(
        dto = statusFeed.value,
        onMine = { open({ repository.statusMine() }, true) },
        onAdd = { showStatusComposer.value = true },
        onContact = { contact -> open({ repository.statusUser(contact.user.id) }, false) },
    )
    if (showStatusComposer.value) {
        StatusComposerDialog(
            onPublish = { text, bg ->
                scope.launch {
                    runCatching { repository.statusCreate("text", text, bg) }
                        .onSuccess { showStatusComposer.value = false; refresh() }
                        .onFailure { notice.value = it.message ?: "No se pudo publicar el estado" }
                }
            },
            onPublishImage = { b, w, h, c ->
                scope.launch {
                    publishStatusImage(repository, b, w, h, c, showStatusComposer, scope, cache, archivedMode,
                        archivedConversations, conversations, contacts, requests, requestCount, statusFeed, notice, error, loading)
                }
            },
            onPublishVideo = { b, mime, w, h, d, c ->
                scope.launch {
                    publishStatusVideo(repository, b, mime, w, h, d, c, showStatusComposer, scope, cache, archivedMode,
                        archivedConversations, conversations, contacts, requests, requestCount, statusFeed, notice, error, loading)
                }
            },
            onDismiss = { showStatusComposer.value = false },
        )
    }
    val statuses = viewer.value
    if (!statuses.isNullOrEmpty()) {
        val current = statuses[index.intValue.coerceIn(0, statuses.lastIndex)]
        // Each status of someone else is recorded as viewed once it shows.
        LaunchedEffect(current.id) {
            if (!current.mine) {
                viewStatus(scope, repository, current, cache, archivedMode, archivedConversations, conversations,
                    contacts, requests, requestCount, statusFeed, notice, error, loading)
            }
        }
        Dialog(onDismissRequest = { viewer.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            StatusViewerSurface(
                current,
                onReport = { statusReportTarget.value = it },
                statuses,
                onClose = { viewer.value = null },
                index,
                onViews = { scope.launch { loadStatusViews(repository, it, statusViewsFor, statusViews, notice) } },
                onComments = {
                    scope.launch {
                        loadStatusComments(repository, it, statusComments, notice)
                        showComments.value = true
                    }
                },
                onDelete = { status ->
                    scope.launch {
                        runCatching { repository.statusDelete(status.id) }
                            .onSuccess {
                                viewer.value = statuses - status
                                // The counter and the previous button read the index, so it stays
                                // on the list that is left.
                                index.intValue = index.intValue.coerceAtMost(statuses.lastIndex - 1).coerceAtLeast(0)
                                refresh()
                            }
                            .onFailure { notice.value = it.message ?: "No se pudo eliminar el estado" }
                    }
                },
                onComment = { s, text -> scope.launch { commentOnStatus(repository, s, text, notice) } },
                comment,
                onReact = { status ->
                    scope.launch {
                        // Tapping my reaction again takes it back.
                        runCatching { repository.statusReact(status.id, status.myReaction ?: "🙂") }
                            .onSuccess { updated -> viewer.value = statuses.map { if (it.id == updated.id) updated else it } }
                            .onFailure { notice.value = it.message ?: "No se pudo reaccionar" }
                    }
                },
            )
        }
    }
    if (statusViewsFor.value != null) {
        StatusViewsDialog(statusViews.value, onDismiss = { statusViewsFor.value = null })
    }
    if (showComments.value) {
        StatusCommentsDialog(statusComments.value, onDismiss = { showComments.value = false })
    }
    statusReportTarget.value?.let { status ->
        AlertDialog(
            onDismissRequest = { statusReportTarget.value = null },
            title = { Text("Reportar estado") },
            text = {
                OutlinedTextField(
                    value = statusReportReason.value,
                    onValueChange = { statusReportReason.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Motivo") },
                )
            },
            confirmButton = { SendReportButton(scope, repository, status, statusReportReason, statusReportTarget, notice) },
            dismissButton = { CancelReportButton(statusReportTarget) },
        )
    }
}
